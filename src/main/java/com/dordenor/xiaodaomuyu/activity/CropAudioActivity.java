/*
 * Lets the user play audio through a bound PlayerService, mark a start and end point, and cut that
 * span into a new file with an ffmpeg command. onCreate binds the service and fills the song list
 * from the media store through a LitePal table, and onServiceConnected wires the playback
 * callbacks and the clicks that need the service. Service callbacks post messages to a main-thread
 * Handler that moves the seek bar and labels. Range changes store millisecond bounds in MyConfig,
 * and the crop button reads them back, builds the command and runs it on a worker thread that
 * reports through a second Handler.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.mc.ink.mcmusicplayer.adpter.SongListAdpter;
import com.mc.ink.mcmusicplayer.domain.Song;
import com.mc.ink.mcmusicplayer.loader.SongLoader;
import com.mc.ink.mcmusicplayer.service.PlayerService;
import com.mc.ink.mcmusicplayer.util.LogUtil;
import com.mc.ink.mcmusicplayer.util.TimeUtil;
import com.welvevia.kuaiqu.ad.MyConfig;
import com.dordenor.xiaodaomuyu.utils.FileUtils;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.ui.FinishDealActivity;
import com.welvevia.kuaiqu.utils.ImageUtils;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;
import com.welvevia.kuaiqu.utils.UriUtil;
import com.dordenor.xiaodaomuyu.camera.view.AppQuitDialog;
import com.welvevia.kuaiqu.view.DividerItemDecoration;
import com.welvevia.kuaiqu.view.RangeSeekBar;
import com.dordenor.xiaodaomuyu.R;

import java.io.File;
import java.util.List;

import org.litepal.LitePal;
import org.litepal.crud.DataSupport;

/**
 * Several fields are shared across flows: mCurrentMusicName and mCurrentMusicTitleName are written
 * by both the picker result and the play callback, and the crop path reads them.
 */
public class CropAudioActivity extends AppCompatActivity {

    private int playMode;
    private PlayerService playerService;
    // Kept so that onDestroy can take them out of the service, which may outlive this screen.
    private PlayerService.OnPauseListener onPauseListener;
    private PlayerService.OnPlayListener onPlayListener;
    private PlayerService.OnErrorListener onErrorListener;
    private PlayerService.OnPlayModeChangeListener onPlayModeChangeListener;
    private PlayerService.OnPlayPositionChangeListener onPlayPositionChangeListener;
    private Button play;
    private SeekBar seekBar;
    private boolean isFromUser = false;
    private TextView songCurrentDuration, songDuration;
    private String Tag = "Main";
    private SongListAdpter songListAdpter;
    private SQLiteDatabase db;
    private SongLoader songLoader;
    private List<Song> songsFromSystemMedieDatabse, songsFromAppDatabse;
    private RecyclerView songListView;
    /**
     * Last position the user dragged to, applied only when the drag ends.
     */
    private int currentSeekToMills;
    private Message message;
    /**
     * Created as a field with the default constructor, so it is tied to the main looper and every
     * service callback that posts here updates views on the UI thread. Message 291 carries a
     * duration and 292 a current position.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 291:
                    int song_duration = msg.getData().getInt("song_duration");
                    // The duration is also kept in mCurrentAudioMillis because the range listener
                    // scales its percentages by it.
                    mCurrentAudioMillis = song_duration;
                    mAudioRangeSeekBar.setCurrentVideoDuration((int) (mCurrentAudioMillis / DIV_NUMBER));
                    seekBar.setMax(song_duration);
                    songDuration.setText(TimeUtil.timeParse(song_duration));
                    break;
                case 292:
                    int song_current_duration = msg.getData().getInt("song_current_duration");
                    seekBar.setProgress(song_current_duration);
                    songCurrentDuration.setText(TimeUtil.timeParse(song_current_duration));
                    break;
            }
        }
    };


    /**
     * Divisor applied to the track length before it is handed to the range bar.
     */
    private static int DIV_NUMBER = 100;
    private TextView mCurrentAudioCropTextView;
    private RangeSeekBar mAudioRangeSeekBar;
    private Button backCropAudioButton;
    private Button cropAudioButton;
    private Button pickPictureButton;

    private TextView currentSongName;
    /**
     * Length of the playing track; it stays 0 until the first play callback arrives.
     */
    private long mCurrentAudioMillis;
    /**
     * An empty value means no track path is known yet; the play and crop buttons branch on it.
     */
    private String mCurrentMusicName = "";
    private String mCurrentMusicTitleName = "";
    private String mSelectAudioPath = "";
    private Bundle bundle;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's own PlayBinder, so the cast gives direct access to the
            // running service instance.
            PlayerService.PlayBinder playBinder = (PlayerService.PlayBinder) service;
            playerService = (PlayerService) playBinder.getService();
            LogUtil.i(Tag, "onServiceConnected 服务连接");


            // The playback wiring sits here because every listener below calls playerService,
            // which is only set once the connection arrives.
            playerService.setSongs(songsFromAppDatabse);
            playerService.setPlayMode(playMode);
            playerService.addOnPauseListener(onPauseListener = new PlayerService.OnPauseListener() {
                @Override
                public void onPause() {
                    Toast.makeText(CropAudioActivity.this, "暂停", Toast.LENGTH_SHORT).show();
                    play.setBackgroundResource(R.drawable.play);
                }
            });


            //歌曲放歌的过程中，需要获取歌曲的数据，歌曲的状态存在变化，这里使用回调
            playerService.addOnPlayListener(onPlayListener = new PlayerService.OnPlayListener() {
                @Override
                public void onPlay(int position, int song_duration, boolean fromUser) {
                    // A duration message is posted on every play, whether the user started it or
                    // the list advanced.
                    message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("song_duration", song_duration);
                    message.what = 291;
                    message.setData(bundle);
                    handler.sendMessage(message);
                    if (fromUser) {
                        play.setBackgroundResource(R.drawable.pause);
                        Toast.makeText(CropAudioActivity.this, "播放", Toast.LENGTH_SHORT).show();
                    } else {
                        // When the service starts a list item itself, the title and file path are
                        // copied from the song at that position; a negative position skips the
                        // lookup.
                        if (position > -1) {
                            mCurrentMusicTitleName = songsFromAppDatabse.get(position).getTitle();
                            currentSongName.setText(mCurrentMusicTitleName);
                            mCurrentMusicName = songsFromAppDatabse.get(position).getData();
                        }
                    }
                }
            });

            playerService.addOnErrorListener(onErrorListener = new PlayerService.OnErrorListener() {
                @Override
                public void onError() {
                    Toast.makeText(CropAudioActivity.this, "播放列表错误", Toast.LENGTH_SHORT).show();
                }
            });


            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once a path is set, by the picker or by a list item starting, the button
                    // toggles playback of that path; otherwise it asks the service to change its
                    // own play state. The listener is attached only after binding, so before that
                    // the button has no handler.
                    if (mCurrentMusicName != "" && mCurrentMusicName != null) {
                        LogUtil.i(Tag, "用户点击播放歌曲");
                        playerService.playOrPauseLocalPathMusic();

                    } else {
                        playerService.changePlayStatus();
                    }
                }
            });

            //用户点击每一首歌的时候，要获取点击的是那一首歌
            songListAdpter.setOnClickListener(new SongListAdpter.OnClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // The adapter position is passed straight to the service, which then reports
                    // back through onPlay with the same position.
                    playerService.play(position);
                    LogUtil.i(Tag, "用户点击,开始播放第" + position + "首歌曲");
                }
            });

            playerService.addOnPlayModeChangeListener(onPlayModeChangeListener = new PlayerService.OnPlayModeChangeListener() {
                @Override
                public void onChange(int playMode) {
                }
            });

            playerService.setPlayMode(playMode);


            playerService.addOnPlayPositionChangeListener(onPlayPositionChangeListener = new PlayerService.OnPlayPositionChangeListener() {
                @Override
                public void onChange(int position, String str_position) {
                    // Positions go through the handler like durations, so the seek bar is only
                    // touched on the main thread.
                    message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("song_current_duration", position);
                    message.what = 292;
                    message.setData(bundle);
                    handler.sendMessage(message);

                }
            });

            //播放进度的拖拽
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are recorded; setProgress calls from the 292 message
                    // arrive with fromUser false and never trigger a seek.
                    if (fromUser) {
                        currentSeekToMills = progress;
                        isFromUser = fromUser;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek happens once, when the finger lifts, rather than on each progress
                    // step.
                    if (isFromUser) {
                        playerService.seekTo(currentSeekToMills);
                        isFromUser = false;
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * Message codes for mProcessHandler; MSG_BEGIN must reach it before MSG_UPDATE so the dialog
     * exists when the first update writes to it.
     */
    int MSG_UPDATE = 1;
    int MSG_FINISH = 2;
    int MSG_ERROR = 3;
    int MSG_BEGIN = 0;
    private ProgressDialog mWaitingDialog = null;

    /**
     * Reuses one dialog: a second call dismisses the shown one and sets it up again before showing
     * it. Its cancel button calls nativeStopSave; the worker thread then posts MSG_ERROR whenever
     * run returns anything other than 100.
     */
    public void showWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(this);
        } else {
            mWaitingDialog.dismiss();
        }
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitingDialog.setMessage("稍等,正在处理视频中...");
        mWaitingDialog.setIndeterminate(true);
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel_it),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(CropAudioActivity.this,
                                "取消处理任务，稍等...", Toast.LENGTH_SHORT).show();
                        FFmpegCmd.nativeStopSave();
                    }
                });
        mWaitingDialog.show();
    }

    public void hideWaitingDialog() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * 处理音频任务进度显示的Handler
     */
    private Handler mProcessHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BEGIN) {
                showWaitingDialog();
            } else if (msg.what == MSG_UPDATE) {
                // Dropping pending updates first keeps a single one-second loop alive even if
                // MSG_UPDATE is posted more than once.
                removeMessages(MSG_UPDATE);
                // Percent of the chosen span done, read from the native side and divided by max
                // minus min; Math.max keeps an empty span from dividing by zero. Example: native
                // value 30000 with bounds 0 and 60000 gives 30000 * 100 / 60000 = 50.
                int nowTime = FFmpegCmd.nativeGetCurrTime() * 100 / Math.max(1,
                        MyConfig.getCurrentAudioMax(CropAudioActivity.this) - MyConfig.getCurrentAudioMin(CropAudioActivity.this));
                mWaitingDialog.setMessage("当前进度:" + nowTime + "%");
                sendEmptyMessageDelayed(MSG_UPDATE, 1000);
            } else if (msg.what == MSG_FINISH) {
                // Stops the update loop before the dialog goes away; otherwise the next update
                // would write to a dismissed dialog.
                removeMessages(MSG_UPDATE);
                hideWaitingDialog();
                Toast.makeText(CropAudioActivity.this, "恭喜!处理音频成功!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(CropAudioActivity.this, FinishDealActivity.class);
                startActivity(intent);
            } else if (msg.what == MSG_ERROR) {
                removeMessages(MSG_UPDATE);
                Toast.makeText(CropAudioActivity.this, "已取消处理任务操作!", Toast.LENGTH_SHORT).show();
                hideWaitingDialog();
            }
        }
    };

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_audio_main_activity);
        backCropAudioButton = (Button) findViewById(R.id.back_crop_audio);
        pickPictureButton = (Button) findViewById(R.id.select_audios);
        pickPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
                try {
                    startActivityForResult(intent, REQUEST_PICK);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(CropAudioActivity.this, R.string.crop__pick_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cropAudioButton = (Button) findViewById(R.id.crop_audio_now);
        cropAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Crops below MAX_SAVE_VIDEO_COUNT are allowed and bump the stored count by one
                // each time; at or above it, a crop runs only if the comment flag is set,
                // otherwise the comment dialog appears instead. saveCropAudioTime only starts a
                // thread, so the count read before it is still current when incremented.
                if (mCurrentMusicName != "" && mCurrentMusicName != null) {
                    if (KuaiquConfig.getInpaintSaveCount(CropAudioActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
                        int count = KuaiquConfig.getInpaintSaveCount(CropAudioActivity.this);
                        saveCropAudioTime(mCurrentMusicName);
                        KuaiquConfig.setInpaintSaveCount(CropAudioActivity.this, ++count);
                    } else {
                        boolean commented = KuaiquConfig.getInpaintComment(CropAudioActivity.this);
                        if (commented) {
                            saveCropAudioTime(mCurrentMusicName);
                        } else {
                            showCommentDialog();
                        }
                    }
                }

            }
        });


        backCropAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropAudioActivity.this.finish();
            }
        });

        // Set before bindService because onServiceConnected passes it to the service.
        playMode = 3;
        Intent bindIntent = new Intent(this, PlayerService.class);
        bindService(bindIntent, serviceConnection, Service.BIND_AUTO_CREATE);
        // The connection callback is delivered on the main thread after onCreate returns, so the
        // song list and adapter built here exist by the time the listeners are attached.
        initView();


    }

    @Override
    protected void onDestroy() {
        // A recreated screen binds the same service again, so this screen's listeners leave it.
        if (playerService != null) {
            playerService.removeOnPauseListener(onPauseListener);
            playerService.removeOnPlayListener(onPlayListener);
            playerService.removeOnErrorListener(onErrorListener);
            playerService.removeOnPlayModeChangeListener(onPlayModeChangeListener);
            playerService.removeOnPlayPositionChangeListener(onPlayPositionChangeListener);
        }
        super.onDestroy();
    }

    /**
     * 评价提示对话框
     */
    private Dialog dialog = null;

    /**
     * The button labelled with comment_sure records the flag the crop button checks and tries to
     * open the store page, with a toast if no store app handles the intent; the comment_cancel
     * button only closes. dialog is assigned before show, so both click handlers have a dialog to
     * dismiss.
     */
    protected void showCommentDialog() {
        AppQuitDialog.Builder myBuilder = new AppQuitDialog.Builder(this);
        myBuilder.setTitle(getResources().getString(R.string.comment_title));
        myBuilder.setMessage(getResources().getString(R.string.comment_message));
        myBuilder.setBackButton(getResources().getString(R.string.comment_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        KuaiquConfig.setInpaintComment(CropAudioActivity.this, 1);
                        dialog.dismiss();
                        dialog = null;
                        try {
                            Intent viewIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse("market://details?id=com.welvevia.kuaiqu.ui"));
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_market_installed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        myBuilder.setConfirmButton(getResources().getString(R.string.comment_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        dialog.dismiss();
                        dialog = null;
                    }
                });
        dialog = myBuilder.createQuitDialog();
        dialog.show();
    }

    /**
     * Request code matched in onActivityResult to recognise the audio picker's answer.
     */
    int REQUEST_PICK = 5;

    /*
    处理选择音频后的返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PICK && result != null) {
                if (result.getData() != null) {
                    // The content URI from the picker is turned into a file path because the
                    // ffmpeg command and the renaming helpers work on plain paths.
                    mSelectAudioPath = UriUtil.getAbsolutePathFromUri(this,
                            result);
                    File file = new File(mSelectAudioPath);
                    // File.length is 0 both for an empty file and for one that no longer exists,
                    // so either case lands here; the media rescan and cleared title follow, but
                    // the previous mCurrentMusicName is kept.
                    if (file.length() <= 0) {
                        Toast.makeText(this, "原文件可能已被删除！", Toast.LENGTH_SHORT)
                                .show();
                        ImageUtils.scanImageFile(this, mSelectAudioPath);
                        mCurrentMusicTitleName = "";
                        currentSongName.setText(mCurrentMusicTitleName);
                        return;
                    } else {
                        mCurrentMusicName = mSelectAudioPath;
                        // Title is the last path segment, so /sdcard/Music/a b.mp3 gives a b.mp3;
                        // the crop later strips its extension to name the output.
                        mCurrentMusicTitleName = mSelectAudioPath.substring(mSelectAudioPath.lastIndexOf('/') + 1);

                        currentSongName.setText(mCurrentMusicTitleName);
                        // Plays the picked file directly by path and switches the button to the
                        // pause icon at once.
                        playerService.play(mSelectAudioPath, true);
                        play.setBackgroundResource(R.drawable.pause);
                        L.l("========select audio path:" + mSelectAudioPath);
                        return;
                    }
                }
            }
        }
    }

    private void initView() {
        // Views come first because the adapter below is attached to songListView.
        initViewAdd();
        LitePal.initialize(this);
        db = LitePal.getDatabase();
        songLoader = new SongLoader();
        songsFromSystemMedieDatabse = songLoader.getSongList(CropAudioActivity.this);
        // The app table is wiped and refilled from the media store on every open, so it mirrors
        // the device's current audio, and findAll then reads back the saved rows.
        DataSupport.deleteAll(Song.class);
        for (Song song : songsFromSystemMedieDatabse) {
            song.save();
        }
        songsFromAppDatabse = DataSupport.findAll(Song.class);
        songListAdpter = new SongListAdpter(songsFromAppDatabse);
        songListView.setAdapter(songListAdpter);
        songListAdpter.setOnDetailsButtonClickListener(new SongListAdpter.OnDetailsButtonClickListener() {
            @Override
            public void onClick(View v, final int position) {
                LogUtil.i(Tag, "用户点击,第" + position + "首歌曲删除按钮");
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(CropAudioActivity.this, R.style.AlertDialogCustom);
                builder.setMessage("确认删除 " + songsFromAppDatabse.get(position).getTitle() + " 吗");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        db.beginTransaction();
                        // Rows are deleted by title, so every song sharing that title is removed
                        // from the table and the toast reports that count, while only the one
                        // tapped item leaves the list.
                        int count = db.delete("song", "title =?",
                                new String[]{songsFromAppDatabse.get(position).getTitle()});
                        songListAdpter.notifyItemRemoved(position);
                        songsFromAppDatabse.remove(position);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        LogUtil.i(Tag, "删除歌曲--用户选择确定");
                        Toast.makeText(CropAudioActivity.this, "移除" + count + "首歌曲成功", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.i(Tag, "删除歌曲--用户选择取消");
                    }
                });
                builder.setCancelable(false);
                builder.show();

            }
        });
    }

    public void initViewAdd() {
        play = (Button) findViewById(R.id.list_play);
        songListView = (RecyclerView) findViewById(R.id.list_song_list);
        seekBar = (SeekBar) findViewById(R.id.list_seekbar);
        songCurrentDuration = (TextView) findViewById(R.id.list_play_current_position);
        songDuration = (TextView) findViewById(R.id.list_play_max_position);
        currentSongName = (TextView) findViewById(R.id.list_play_current_song_name);

        mAudioRangeSeekBar = (RangeSeekBar) findViewById(R.id.audio_setting_range);
        mCurrentAudioCropTextView = (TextView) findViewById(R.id.show_crop_audio_note);
        songListView.setLayoutManager(new LinearLayoutManager(this));
        songListView.setItemAnimator(new DefaultItemAnimator());
        songListView.addItemDecoration(new DividerItemDecoration());
        // mCurrentAudioMillis is still 0 here; the bar gets the real length from the 291 message.
        mAudioRangeSeekBar.setCurrentVideoDuration((int) (mCurrentAudioMillis / DIV_NUMBER));
        mAudioRangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
            @Override
            public void onRangeChange(double leftValue, double rightValue) {
                // The bar values are percentages of the track length, e.g. 25 and 75 on a 240000
                // ms track give start 60000 and end 180000. They are stored in MyConfig, where
                // both the crop command and the progress percentage read them.
                int start = (int) (leftValue * mCurrentAudioMillis / 100);
                int end = (int) (rightValue * mCurrentAudioMillis / 100);
                MyConfig.setCurrentAudioMin(CropAudioActivity.this, start);
                MyConfig.setCurrentAudioMax(CropAudioActivity.this, end);
                mCurrentAudioCropTextView.setText(TimeUtil.timeParse(start) + " - " + TimeUtil.timeParse(end));
            }
        });
    }

    private void saveCropAudioTime(String mCurrentAudioPath) {
        int startTime = MyConfig.getCurrentAudioMin(this);
        int endTime = MyConfig.getCurrentAudioMax(this);
        String startTimeString = getFormatAudioTime(startTime);
        String endTimeString = getFormatAudioTime(endTime);
        String lastTimeString = getFormatAudioTime(endTime - startTime);
        // -vn drops any video stream, -acodec copy copies the audio without re-encoding, -ss is
        // the start and -t the length of the cut. Example: bounds 65000 and 190500 give -ss
        // 00:01:05 -t 00:02:05, since the formatter drops the milliseconds.
        String sb_filter = "-vn -acodec copy -ss " + startTimeString + " " + "-t " + lastTimeString;
        dealAudioRepaint(mCurrentAudioPath, sb_filter.toString());
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, truncating the rest. Example:
     * 3725000 gives minute 62, hour 1, second 5, then minute 2, so 01:02:05.
     */
    private String getFormatAudioTime(int time) {
        int minute = time / 60 / 1000;
        int hour = minute / 60;
        int second = time / 1000 % 60;
        minute %= 60;
        String timeString = String.format("%02d:%02d:%02d", hour, minute, second);
        return timeString;
    }

    private void dealAudioRepaint(String srcFilePath, final String filters) {
        L.l("===========String path:" + srcFilePath);
        final String path = srcFilePath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The extension keeps its dot, e.g. .mp3, or is empty when the path has no dot;
                // the output file reuses it.
                String fileExp = path.lastIndexOf(".") == -1 ? "" : path.substring(path.lastIndexOf("."));
                String name;

                if (mCurrentMusicTitleName.lastIndexOf('.') == -1) {
                    name = mCurrentMusicTitleName;
                } else {
                    name = mCurrentMusicTitleName.substring(0, mCurrentMusicTitleName.lastIndexOf('.'));
                }
                // Spaces are removed from the output name because the command is later split on
                // spaces into arguments.
                String prefixShortName = dealPathSpace(FileUtils.PREFIX_VIDEO + name);
                String shortFileName = FileUtils.generateFileName(prefixShortName, fileExp);
                /**
                 * 输出文件路径名称设置
                 */
                new File(AllConstanceData.SavePath).mkdirs();
                String m_strOutVideoFileName = AllConstanceData.SavePath + File.separator + shortFileName;
                //组装命令
                String commonCmd = "ffmpeg -y -i %s " + filters + " %s";
                /**
                 * 如果文件路径有空格，需要预处理，否则会出错
                 */
                String tempPath = dealVideoSpacePath(path, null);
                String cmd = String.format(commonCmd, tempPath, m_strOutVideoFileName);
                L.l("=====cmd string:" + cmd);
                // Splitting on spaces means no argument may contain one, which is why the input is
                // renamed to a spaceless path first and the output name has its spaces stripped.
                String[] cmdValues = cmd.split(" ");
                int length = cmdValues.length;
                // Both messages go to the same queue in order, so the dialog is shown before the
                // first progress update reads it.
                mProcessHandler.sendEmptyMessage(CropAudioActivity.this.MSG_BEGIN);
                mProcessHandler.sendEmptyMessage(MSG_UPDATE);
                // Blocks this worker thread until the native run returns, keeping the UI thread
                // free.
                int runResult = FFmpegCmd.run(cmdValues);
                // 100 ends in the finish screen and any other result, such as 1, in the cancel
                // message.
                if (runResult == 100) {
                    // Whatever the result, the input is renamed back to its original path so the
                    // source keeps its name.
                    dealVideoSpacePath(tempPath, path);//重命名
                    mProcessHandler.sendEmptyMessage(CropAudioActivity.this.MSG_FINISH);
                } else {
                    dealVideoSpacePath(tempPath, path);
                    mProcessHandler.sendEmptyMessage(CropAudioActivity.this.MSG_ERROR);
                }
            }
        }).start();
    }

    /**
     * Returns an empty string for null and otherwise the text with all spaces removed.
     */
    private String dealPathSpace(String path) {
        String pathStr = "";
        if (path != null && (path.contains(" ") || path.contains(" "))) {
            pathStr = path.replaceAll(" ", "");
        } else if (path != null) {
            pathStr = path;
        }
        return pathStr;
    }

    /**
     * 路径中如果有空格，需要预处理replace(" ", "")
     */
    private String dealVideoSpacePath(String inPath, String toPath) {
        // Forward call (toPath null): a path with spaces is moved to the same path without spaces
        // and that path is returned; a path without spaces comes back unchanged. Back call: the
        // spaceless file is moved to toPath. Example: /m/a b.mp3 becomes /m/ab.mp3, and the later
        // call with /m/ab.mp3 and /m/a b.mp3 moves it back.
        if (inPath != null && (inPath.contains(" ") || inPath.contains(" "))) {
            toPath = inPath.replaceAll(" ", "");
        } else if (toPath == null) {
            return inPath;
        }
        File oldFile = new File(inPath);
        File newFile = new File(toPath);
        boolean tag = false;
        // An existing target is never overwritten; the input path is returned and nothing moves.
        // This is also what happens on the back call for a path that never had spaces, since it
        // names itself.
        if (newFile.exists()) {
            return inPath;
        } else {
            // create a new file
            try {
                // An empty target is created first and the source then renamed onto it; any
                // exception is printed and leaves tag false.
                newFile.createNewFile();
                tag = oldFile.renameTo(newFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A failed rename still returns the target path, not the input.
        inPath = tag ? newFile.getAbsolutePath() : toPath;
        return inPath;
    }

}
