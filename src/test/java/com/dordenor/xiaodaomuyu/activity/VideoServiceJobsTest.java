/*
 * Covers audio cutting, downloading the video behind a share link, the picture-and-video
 * watermarking service with its task list, and the font download service. Local HttpServer
 * instances serve the share page, the clip and a font file, and ApiServer supplies the login
 * account. Tests run real jobs and wait for them by polling Media.await on broadcasts, started
 * activities or FFmpegCmd.nativeGetCurrTime. The watermarking tests start the service through
 * MTWaterMarkingManager, capture the intent it records and run it with a ServiceController, and
 * send later cancel intents to that same controller. stopJobs calls nativeStopSave after each test
 * so a long encode does not keep running into the next one.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.download.DownloadService;
import com.dordenor.xiaodaomuyu.download.DownloaderInterface;
import com.dordenor.xiaodaomuyu.manager.MTWaterMarkingManager;
import com.dordenor.xiaodaomuyu.manager.WaterMarkingCmd;
import com.ffmpegcmd.FFmpegCmd;
import com.mc.ink.mcmusicplayer.service.PlayerService;
import com.sun.net.httpserver.HttpServer;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.server.ApiServer;
import com.welvevia.kuaiqu.ui.FinishDealActivity;
import com.welvevia.kuaiqu.utils.KuaiquConfig;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Cut audio, download from a share link, the watermarking service with its task list, the download service. */
@RunWith(RobolectricTestRunner.class)
public class VideoServiceJobsTest {
    /**
     * The test application, used to grant permissions, bind services, register receivers and read
     * recorded service starts.
     */
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = Media.tempDir();
        // Starts every test logged out, which the share-link test relies on for its first toast.
        SYWUser.Instance().clear(app);
    }

    @After
    public void stopJobs() {
        // The task-list tests start a 120 s encode and cancel it; this halts any native save that
        // is still running when a test ends.
        FFmpegCmd.nativeStopSave();
    }

    /** A local web server for the share page and the files it points at. */
    private static HttpServer serve(String path, String type, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back with
        // getAddress().getPort(); a backlog of 0 means the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // HttpServer treats a length of 0 as a chunked response of unknown size, so an empty
            // body such as the share test's is sent chunked.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    @Test
    public void cutsTheChosenRangeOfAnAudioFile() throws Exception {
        // A 4 s, 330 Hz tone encoded as mp3.
        File song = Media.make(dir, "song.mp3", "-f", "lavfi", "-i", "sine=frequency=330:duration=4", "-c:a", "libmp3lame");
        // The shadow player is told the file lasts 4000 ms with no preparation delay, so the range
        // bar spans 4 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        // Binding to PlayerService hands back this very instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));

        ApiServer.start();
        // Storage is granted ahead, but camera is not, so the home screen still asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainTabActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        home.findViewById(R.id.crop_audio_button).performClick();
        // The home screen first opens the system's permission screen; that start is discarded.
        shadowOf(home).getNextStartedActivity(); // the system's permission screen
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // 0 is PackageManager.PERMISSION_GRANTED, given here for both requested permissions; the
        // home screen then starts CropAudioActivity with the intent used below.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
        CropAudioActivity activity = Robolectric.buildActivity(CropAudioActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.select_audios).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Drops a second queued start so only the content picker is answered.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked song comes back as the result's data Uri.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        shadowOf(Looper.getMainLooper()).idle();
        // The song's file name is shown once the result has been handled.
        assertEquals("song.mp3", ((TextView) activity.findViewById(R.id.list_play_current_song_name)).getText().toString());

        View range = activity.findViewById(R.id.audio_setting_range);
        // r is a quarter of the view's height and marks the inset at each end of the bar; the taps
        // land at a quarter and three quarters of the width between the insets.
        float r = range.getHeight() / 4f;
        press(range, r + (range.getWidth() - 2 * r) * 0.25f);
        press(range, r + (range.getWidth() - 2 * r) * 0.75f);
        // On the 4 s track those taps give 1 s and 3 s.
        assertEquals("00:01 - 00:03", ((TextView) activity.findViewById(R.id.show_crop_audio_note)).getText().toString());

        activity.findViewById(R.id.crop_audio_now).performClick();
        Media.await(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(FinishDealActivity.class.getName());
        });
        // The cut counts as one save on the inpaint counter.
        assertEquals(1, KuaiquConfig.getInpaintSaveCount(activity));
        // The cut lands in the other package's AllConstanceData.SavePath, which is why that class
        // is written out in full.
        File[] cuts = new File(com.welvevia.kuaiqu.data.AllConstanceData.SavePath).listFiles((d, n) -> n.endsWith(".mp3"));
        assertEquals(1, cuts.length);
        // The 1 s to 3 s range gives 2 s, within 0.3 s.
        assertEquals(2.0, Media.duration(cuts[0]), 0.3);
        FinishDealActivity works = Robolectric.buildActivity(FinishDealActivity.class).setup().get();
        assertEquals(1, ((GridView) works.findViewById(R.id.finished_grid)).getAdapter().getCount());
    }

    /**
     * A tap with no move: down and up at the same x, at y=10, 10 ms apart.
     */
    private static void press(View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void downloadsTheVideoOfASharedLink() throws Exception {
        File clip = Media.video(dir, "shared.mp4", 160, 120, 1);
        // The server is made with an empty root context that is removed at once, so only the two
        // contexts below answer.
        HttpServer http = serve("/", "text/html", new byte[0]);
        http.removeContext("/");
        http.createContext("/share/7712345678", exchange -> {
            // The page only names the video by a path relative to its own host, so the app must
            // resolve it against the share link's host and port.
            byte[] page = "<html><video src=\"/play/7712345678.mp4\"></video></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Any path under /play/ returns the 1 s clip's bytes.
        http.createContext("/play/", exchange -> {
            byte[] body = Files.readAllBytes(clip.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ApiServer server = ApiServer.start();
        server.addUser("dy-user", "pw");
        // Another app's photo in DCIM is no work of this app.
        File photo = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM),
                "IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        DouyinMainActivity activity = Robolectric.buildActivity(DouyinMainActivity.class).setup().get();
        activity.findViewById(R.id.search_button).performClick();
        // Searching while logged out shows the login-first toast.
        assertEquals("请先登录，否则无法解析数据！", ShadowToast.getTextOfLatestToast());

        LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("dy-user");
        ((EditText) login.findViewById(R.id.password)).setText("pw");
        login.findViewById(R.id.login).performClick();
        // Waits for the login itself, since the login screen is not checked for finishing here.
        Media.await(LoginUserManager::isLogin);

        // An empty link uses no free try.
        activity.findViewById(R.id.search_button).performClick();
        // An empty editor gets the copy-link-first toast and the free-use counter stays 0.
        assertEquals("请先复制链接,步骤如下图！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, KuaiquConfig.getDouyinVideoSaveCount(activity));

        ((EditText) activity.findViewById(R.id.video_search_editor)).setText(
                "快来看 http://127.0.0.1:" + http.getAddress().getPort() + "/share/7712345678 复制此链接");
        activity.findViewById(R.id.search_button).performClick();
        Media.await(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(FinishedWatermarkActivity.class.getName());
        });
        // The server is stopped only after the works screen was launched, so the download has
        // already completed.
        http.stop(0);
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM),
                "小道木鱼_7712345678.mp4");
        assertEquals(1.0, Media.duration(saved), 0.3);
        assertEquals(1, KuaiquConfig.getDouyinVideoSaveCount(activity));
        // Builds the works screen with the very intent the download screen started, keeping
        // whatever extras it passed.
        FinishedWatermarkActivity works = Robolectric.buildActivity(FinishedWatermarkActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView grid = works.findViewById(R.id.finished_grid);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            listed.add(grid.getAdapter().getItem(i));
        }
        assertTrue(listed.contains(saved));
        // The downloaded file is listed but the other photo in DCIM is not.
        assertFalse(listed.contains(photo));
    }

    /** Starts the service the way the picture screen does, with its actions, and returns it. */
    private ServiceController<WaterMarkingService> startWatermarking(WaterMarkingCmd cmd, int durationMs) {
        // Any running activity will do as the caller of the manager.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MTWaterMarkingManager.starWaterMarkingService(caller, cmd, durationMs,
                WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_UPDATE, WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE,
                WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_CANCEL, WaterMarkingService.TYPE_SOFT_DECODE);
        // The manager's start is only recorded, so the recorded intent is run here with create and
        // onStartCommand, start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(WaterMarkingService.class, start).create().startCommand(0, 1);
    }

    /**
     * Records the action of every broadcast matching the given actions, in the order they arrive;
     * callers poll the returned list.
     */
    private List<String> listen(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        return heard;
    }

    @Test
    public void putsAVideoWatermarkOnAPictureIntoAnExistingFile() throws Exception {
        File picture = Media.make(dir, "pic.png", "-f", "lavfi", "-i", "color=c=blue:size=320x240", "-frames:v", "1");
        File watermark = Media.video(dir, "wm.mp4", 160, 120, 2);
        File out = new File(dir, "out.mp4");
        // The command's output path points at a file that already exists, and the job must still
        // write its result into it.
        out.createNewFile(); // the picture screen creates the output file first
        WaterMarkingCmd cmd = new WaterMarkingCmd(picture.getAbsolutePath(), watermark.getAbsolutePath(), 80, 60, 10, 20,
                out.getAbsolutePath(), new File(dir, "preview.png").getAbsolutePath());
        cmd.setWatermarkType(WaterMarkingCmd.PICTURE_AND_VIDEO);
        List<String> heard = listen(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE);

        // 2000 ms matches the 2 s watermark clip.
        WaterMarkingService service = startWatermarking(cmd, 2000).get();
        Media.await(() -> heard.contains(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE));

        assertEquals(WaterMarkingService.STATE_DONE, service.getState());
        String probe = Media.probe(out);
        // The result has an audio stream, has the picture's 320 width and runs 2 s, as long as the
        // watermark video.
        assertTrue(probe, probe.contains("codec_type=audio") && probe.contains("width=320"));
        assertEquals(2.0, Media.duration(out), 0.3);
    }

    @Test
    public void theTaskListShowsTheRunningJobAndCancelsIt() throws Exception {
        // A 120 s mpeg4 and aac watermark clip keeps the job running long enough for the task list
        // to show it and cancel it.
        File picture = Media.make(dir, "pic.png", "-f", "lavfi", "-i", "color=c=red:size=1280x720", "-frames:v", "1");
        File watermark = Media.make(dir, "long.mp4", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25:duration=120",
                "-f", "lavfi", "-i", "sine=duration=120", "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
        File out = new File(dir, "long-out.mp4");
        WaterMarkingCmd cmd = new WaterMarkingCmd(picture.getAbsolutePath(), watermark.getAbsolutePath(), 640, 360, 0, 0,
                out.getAbsolutePath(), new File(dir, "p.png").getAbsolutePath());
        cmd.setWatermarkType(WaterMarkingCmd.PICTURE_AND_VIDEO);
        List<String> heard = listen(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_CANCEL,
                WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE);
        ServiceController<WaterMarkingService> controller = startWatermarking(cmd, 120000);
        // Binding to WaterMarkingService returns this running instance's binder, so the task
        // screen sees its job.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WaterMarkingService.class),
                controller.get().onBind(null));
        // Waits until the native encoder reports progress, so the job is really under way before
        // the list is opened.
        Media.await(() -> FFmpegCmd.nativeGetCurrTime() > 0);

        WaterMarkingTasksActivity tasks = Robolectric.buildActivity(WaterMarkingTasksActivity.class).setup().get();
        RecyclerView list = tasks.findViewById(R.id.recycler_view);
        Media.await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // The row names the task by the output file's name.
        assertEquals("long-out.mp4", ((TextView) row.findViewById(R.id.tv_task_name)).getText().toString());

        row.findViewById(R.id.btn_cancel_task).performClick();
        android.support.v7.app.AlertDialog dialog = tasks.dialog;
        // Confirms the cancel dialog, whose positive button sends the cancel request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent cancel = shadowOf(app).getNextStartedService();
        // Earlier recorded service starts are skipped until one carries KEY_CMD_CANCEL set to
        // true.
        while (!cancel.getBooleanExtra(WaterMarkingService.KEY_CMD_CANCEL, false)) {
            cancel = shadowOf(app).getNextStartedService();
        }
        // The cancel goes to the same service instance as start id 2.
        controller.withIntent(cancel).startCommand(0, 2);
        Media.await(() -> heard.contains(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_CANCEL)
                && list.getChildCount() == 0);

        // After a cancel, no done broadcast is sent, no output file is left and the task_cancel
        // toast is shown.
        assertFalse(heard.contains(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE));
        assertFalse(out.exists());
        assertEquals(tasks.getString(R.string.task_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTaskListDropsATaskCancelledWhileItIsPaused() throws Exception {
        File picture = Media.make(dir, "pic.png", "-f", "lavfi", "-i", "color=c=red:size=1280x720", "-frames:v", "1");
        File watermark = Media.make(dir, "long.mp4", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25:duration=120",
                "-f", "lavfi", "-i", "sine=duration=120", "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
        WaterMarkingCmd cmd = new WaterMarkingCmd(picture.getAbsolutePath(), watermark.getAbsolutePath(), 640, 360, 0, 0,
                new File(dir, "paused-out.mp4").getAbsolutePath(), new File(dir, "p.png").getAbsolutePath());
        cmd.setWatermarkType(WaterMarkingCmd.PICTURE_AND_VIDEO);
        List<String> heard = listen(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_CANCEL);
        ServiceController<WaterMarkingService> controller = startWatermarking(cmd, 120000);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WaterMarkingService.class),
                controller.get().onBind(null));
        Media.await(() -> FFmpegCmd.nativeGetCurrTime() > 0);
        ActivityController<WaterMarkingTasksActivity> tasks = Robolectric.buildActivity(WaterMarkingTasksActivity.class).setup();
        RecyclerView list = tasks.get().findViewById(R.id.recycler_view);
        // The adapter's item count is used here and after resume below, rather than laid-out rows.
        Media.await(() -> list.getAdapter().getItemCount() == 1);

        // The list is paused before the cancel, so the cancel broadcast arrives while it is in the
        // background.
        tasks.pause();
        MTWaterMarkingManager.stopWaterMarkingService(Robolectric.buildActivity(Activity.class).setup().get());
        Intent cancel = shadowOf(app).getNextStartedService();
        while (!cancel.getBooleanExtra(WaterMarkingService.KEY_CMD_CANCEL, false)) {
            cancel = shadowOf(app).getNextStartedService();
        }
        controller.withIntent(cancel).startCommand(0, 2);
        Media.await(() -> heard.contains(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_CANCEL));
        // On resume the list must drop the cancelled task even though it was paused when the
        // cancel came.
        tasks.resume();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void theDownloadServiceFetchesAFileAndReportsTheEnd() throws Exception {
        // 50000 zero bytes served as the font file.
        byte[] font = new byte[50000];
        // The /fonts/ context answers for any name below it, including a.ttf.
        HttpServer http = serve("/fonts/", "application/octet-stream", font);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        List<Intent> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(DownloadService.DOCIN_ACTION_DOWN));

        // The binder is in the same process, so asInterface hands back the service's own
        // implementation and calls go straight to it.
        DownloaderInterface downloader = DownloaderInterface.Stub.asInterface(service.onBind(null));
        downloader.beginDownload("http://127.0.0.1:" + http.getAddress().getPort() + "/fonts/a.ttf", dir.getAbsolutePath(), "a.ttf");
        // Progress broadcasts arrive in order; the wait ends when the latest one has tag
        // END_DOWNLOAD.
        Media.await(() -> !heard.isEmpty() && heard.get(heard.size() - 1).getIntExtra("tag", -1) == DownloadService.END_DOWNLOAD);
        http.stop(0);

        // The saved file has every byte, the last broadcast reports 100 and the first one carries
        // the file's name.
        assertEquals(50000, new File(dir, "a.ttf").length());
        assertEquals(100, heard.get(heard.size() - 1).getIntExtra("current_value", 0));
        assertEquals("a.ttf", heard.get(0).getStringExtra("name"));
    }
}
