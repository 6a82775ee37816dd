/*
 * Drives the watermark-removal, crop and join screens end to end against real video files. Each
 * test makes clips in a per-test folder, opens a screen and answers its media picker through
 * pick(), draws a box with drag() where needed, then presses save and waits with awaitScreen()
 * until the finished-works screen is launched. It then takes the newest file with the job's prefix
 * from AllConstanceData.VideoPath and checks it with probes, durations and frame differences.
 * setUp clears both user singletons and creates the output folder, so each test starts logged out
 * and the saves have a folder to write into.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.utils.FileUtils;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.SYWUser;
import com.syvolin.model.WeixinUser;
import com.syvolin.server.ApiServer;
import com.welvevia.kuaiqu.utils.KuaiquConfig;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import vn.tungdx.mediapicker.MediaItem;

/** Remove a watermark, crop and join videos, from the screens, on media made with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditJobsTest {
    /**
     * Folder for this test's source clips, replaced in every setUp so clip names like "clip.mp4"
     * never collide across tests.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Media.tempDir();
        // Every save writes here and Media.newest reads from here; mkdirs does nothing when the
        // folder is already there.
        new File(AllConstanceData.VideoPath).mkdirs();
        // Without clearing, a login left by the VIP test would let a later test pass the login
        // check on save.
        SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
        WeixinUser.Instance().clear(RuntimeEnvironment.getApplication());
    }

    /** Starts the screen, lets its picker open and answers it with the given videos. */
    private static <T extends Activity> T pick(Class<T> screen, File... videos) {
        // setup() takes the screen through create, start and resume, so the screen's own start-up
        // is what launches the picker.
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Advances the looper clock by 400 ms so that delayed posts, such as the one opening the
        // picker, run before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The picker's intent is kept so receiveResult can match it to the request code the screen
        // used.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Discards the next plainly started activity, if any, so a later peek in awaitScreen only
        // sees what the save starts.
        shadowOf(activity).getNextStartedActivity();
        ArrayList<MediaItem> items = new ArrayList<>();
        for (File v : videos) {
            // Each clip is handed back as a VIDEO item with a file Uri, in the list extra the
            // screen reads its picks from.
            items.add(new MediaItem(MediaItem.VIDEO, Uri.fromFile(v)));
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra_media_selected", items));
        VideoView player = activity.findViewById(R.id.vv);
        // The device's player: the clip's length, and it gets ready to play.
        shadowOf(player).setDuration(2000);
        // The duration is set before the prepared callback fires, so anything the listener reads
        // from the view sees 2000 ms; the callback gets a fresh MediaPlayer.
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Lets the work posted from onPrepared finish before the caller starts clicking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return activity;
    }

    /** Drags over the shown video from (x1, y1) to (x2, y2), in the video view's pixels. */
    private static void drag(Activity activity, float x1, float y1, float x2, float y2) {
        // Touches go to the cover_paint overlay, but callers give points in the video view's
        // pixels, so they are shifted by the offset between the two views.
        View view = activity.findViewById(R.id.cover_paint);
        int[] at = new int[2];
        int[] video = new int[2];
        view.getLocationOnScreen(at);
        activity.findViewById(R.id.vv).getLocationOnScreen(video);
        // Offset is the video's screen position minus the overlay's: with the video at y=100 and
        // the overlay at y=60, a y of 20 becomes 60 in overlay pixels.
        x1 += video[0] - at[0];
        x2 += video[0] - at[0];
        y1 += video[1] - at[1];
        y2 += video[1] - at[1];
        // Down, one move straight to the end point and up, 10 ms apart, so the overlay sees only
        // the start and end of the box.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static void awaitScreen(Activity activity, Class<?> next) throws Exception {
        // Polls until the next started activity is the given screen; peek leaves the intent
        // queued, so a test can still take it afterwards.
        Media.await(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(next.getName());
        });
    }

    @Test
    public void removesAWatermarkAndShowsItInMyWorks() throws Exception {
        File src = Media.video(dir, "clip.mp4", 640, 360, 2);
        MainRepaintVideoActivity activity = pick(MainRepaintVideoActivity.class, src);
        // Maps view pixels to video pixels: if the view is 320 wide, scale is 2 and the drag from
        // x=20 to x=100 covers 40 to 200 in the 640-wide clip.
        float scale = 640f / activity.findViewById(R.id.vv).getWidth();
        activity.findViewById(R.id.cut).performClick();
        // The box is cleared before the drag so only this drag's box is taken for the save.
        activity.findViewById(R.id.draw_clear).performClick();
        drag(activity, 20, 20, 100, 60);

        activity.findViewById(R.id.saveButton).performClick();
        awaitScreen(activity, FinishedWatermarkActivity.class);

        // The removal result is the newest file whose name starts with PREFIX_VIDEO followed by an
        // underscore.
        File out = Media.newest(new File(AllConstanceData.VideoPath), FileUtils.PREFIX_VIDEO + "_");
        String probe = Media.probe(out);
        assertTrue(probe, probe.contains("codec_type=video") && probe.contains("width=640"));
        // Length must stay within 0.3 s of the 2 s source.
        assertEquals(2.0, Media.duration(out), 0.3);
        // The "null" argument is ffmpeg's pass-through filter, so both frames come out unchanged
        // for comparison.
        byte[] before = Media.frame(src, "null");
        byte[] after = Media.frame(out, "null");
        // The drag box in video pixels: at scale 2 this gives x=40, y=40, w=160, h=80.
        int x = (int) (20 * scale), y = (int) (20 * scale), w = (int) (80 * scale), h = (int) (40 * scale);
        // The boxed place is blurred, and the rest of the picture is as it was.
        assertTrue(Media.diff(before, after, 640, x + 4, y + 4, w - 8, h - 8) > 10);
        // Checks the full-width band from 20 pixels below the box to the bottom: at scale 2 that
        // is y=140 with height 220.
        assertTrue(Media.diff(before, after, 640, 0, y + h + 20, 640, 360 - y - h - 20) < 1);
        // One successful save raises the free-save counter from 0 to 1.
        assertEquals(1, KuaiquConfig.getRepaintVideoSaveCount(activity));

        // My works lists it, but not a thumbnail file beside it.
        String name = out.getName();
        // Creates an extensionless file with the output's base name; the loop below requires every
        // listed entry to have a dot, so this file must not be listed.
        new File(AllConstanceData.VideoPath, name.substring(0, name.lastIndexOf('.'))).createNewFile();
        FinishedWatermarkActivity works = Robolectric.buildActivity(FinishedWatermarkActivity.class).setup().get();
        GridView grid = works.findViewById(R.id.finished_grid);
        int index = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            File f = (File) grid.getAdapter().getItem(i);
            assertTrue(f.getName(), f.getName().contains("."));
            // Remembers where the output sits in the grid so the same cell can be pressed below.
            index = f.equals(out) ? i : index;
        }
        assertTrue(index >= 0);

        // A long press previews it; a tap selects it for deleting.
        shadowOf(Looper.getMainLooper()).idle();
        View image = grid.getChildAt(index).findViewById(R.id.id_share_image);
        image.performLongClick();
        assertEquals(MultiImagePreviewActivity.class.getName(),
                shadowOf(works).getNextStartedActivity().getComponent().getClassName());
        image.performClick();
        assertEquals(works.getString(R.string.finished_selected, 1),
                ((TextView) works.findViewById(R.id.finished_select_count)).getText().toString());
        // Deleting the one selected entry removes the file itself from disk.
        works.findViewById(R.id.finished_delete).performClick();
        assertFalse(out.exists());
    }

    @Test
    public void afterTheFreeSavesRemovingNeedsAVipWithTheVideoRight() throws Exception {
        // Starts with the counter at MAX_SAVE_VIDEO_COUNT so no free save is left and save must go
        // through the login and VIP checks.
        KuaiquConfig.setRepaintVideoSaveCount(RuntimeEnvironment.getApplication(), KuaiquConfig.MAX_SAVE_VIDEO_COUNT);
        File src = Media.video(dir, "clip2.mp4", 320, 240, 2);
        MainRepaintVideoActivity activity = pick(MainRepaintVideoActivity.class, src);

        activity.findViewById(R.id.saveButton).performClick();
        // Logged out, save only shows need_to_login.
        assertEquals(activity.getString(R.string.need_to_login), ShadowToast.getTextOfLatestToast());

        // A local API server with an account the login screen can use.
        ApiServer server = ApiServer.start();
        server.addUser("video-user", "pw");
        logIn("video-user", "pw");
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals(activity.getString(R.string.need_to_vip), ShadowToast.getTextOfLatestToast());
        // Logged in but not VIP: the toast changes and still no screen is started.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        server.makeVip("video-user", 30);
        // Logging in again after makeVip loads the user's new state, and only then does the third
        // save reach the works screen.
        logIn("video-user", "pw");
        activity.findViewById(R.id.saveButton).performClick();
        awaitScreen(activity, FinishedWatermarkActivity.class);
    }

    /**
     * Fills the login form, submits, waits until the login screen finishes and requires a
     * logged-in user afterwards.
     */
    private static void logIn(String user, String password) throws Exception {
        LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Media.await(login::isFinishing);
        assertTrue(LoginUserManager.isLogin());
    }

    @Test
    public void cropsToTheDrawnBoxAndRefusesASmallOne() throws Exception {
        File src = Media.video(dir, "wide.mp4", 640, 480, 2);
        CropVideoActivity activity = pick(CropVideoActivity.class, src);
        activity.findViewById(R.id.draw_clear).performClick();
        // Runs the posts from draw_clear so the cleared box is in place before the drag.
        shadowOf(Looper.getMainLooper()).idle();

        // A 40 by 30 pixel box in view pixels; save refuses it with a toast whose text starts with
        // the given prefix.
        drag(activity, 100, 120, 60, 90);
        activity.findViewById(R.id.saveButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("选框区域太小"));

        activity.findViewById(R.id.draw_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dragged from bottom right to top left: the box is the same.
        drag(activity, 260, 200, 20, 30);
        activity.findViewById(R.id.saveButton).performClick();
        // Save opens a popup to choose the decode path; this test takes soft_decode.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.soft_decode).performClick();
        awaitScreen(activity, FinishedWatermarkActivity.class);

        File out = Media.newest(new File(AllConstanceData.VideoPath), FileUtils.PREFIX_VIDEO_CROP);
        float scale = 640f / activity.findViewById(R.id.vv).getWidth();
        String probe = Media.probe(out);
        // The regex's (?s) lets .* span lines, and the greedy leading .* makes it take the last
        // "width=" number in the probe text.
        int width = Integer.parseInt(probe.replaceAll("(?s).*width=(\\d+).*", "$1"));
        // 240 view pixels times scale, within 2.5 pixels.
        assertEquals(240 * scale, width, 2.5);
        // Its picture is the boxed place of the source's.
        int height = Integer.parseInt(probe.replaceAll("(?s).*height=(\\d+).*", "$1"));
        // Crops the source with ffmpeg at the box's top-left corner (20, 30) times scale; the
        // reverse drag must give the same corner as a forward one.
        byte[] boxed = Media.frame(src, "crop=" + width + ":" + height + ":" + (int) (20 * scale) + ":" + (int) (30 * scale));
        // The output's frame must match the cropped source frame closely over its whole area.
        assertTrue(Media.diff(boxed, Media.frame(out, "null"), width, 0, 0, width, height) < 5);
        assertEquals(2.0, Media.duration(out), 0.3);
    }

    @Test
    public void croppingAClipWithSpacesKeepsAVideoNamedWithoutThem() throws Exception {
        // A clip named as the spaced name would read without its space; it must survive the crop
        // unchanged.
        File other = Media.video(dir, "myclip.mp4", 320, 240, 1);
        File src = Media.video(dir, "my clip.mp4", 640, 480, 2);
        CropVideoActivity activity = pick(CropVideoActivity.class, src);
        activity.findViewById(R.id.draw_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drag(activity, 20, 30, 260, 200);
        activity.findViewById(R.id.saveButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.soft_decode).performClick();
        awaitScreen(activity, FinishedWatermarkActivity.class);

        // The source and the other clip are both intact afterwards: the other still 320 wide and 1
        // s long.
        assertTrue(src.exists());
        assertTrue(Media.probe(other).contains("width=320"));
        assertEquals(1.0, Media.duration(other), 0.3);
    }

    @Test
    public void joinsTwoClipsAndNeedsTwo() throws Exception {
        File a = Media.video(dir, "a.mp4", 320, 240, 2);
        File b = Media.video(dir, "b.mp4", 320, 240, 1);
        // With a single clip, save and the decode choice end in a toast and no screen.
        CombineVideoActivity one = pick(CombineVideoActivity.class, a);
        one.findViewById(R.id.saveButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.soft_decode).performClick();
        assertEquals("需选择2个以上视频才能合并！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(one).peekNextStartedActivity());

        CombineVideoActivity activity = pick(CombineVideoActivity.class, a, b);
        activity.findViewById(R.id.saveButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.soft_decode).performClick();
        awaitScreen(activity, FinishedWatermarkActivity.class);

        File out = Media.newest(new File(AllConstanceData.VideoPath), FileUtils.PREFIX_VIDEO_COMBINE_RESULT);
        // The joined length is 2 s plus 1 s, within 0.4 s.
        assertEquals(3.0, Media.duration(out), 0.4);
        assertTrue(Media.probe(out).contains("codec_type=video"));
    }

    @Test
    public void aJoinedVideoKeepsItsSound() throws Exception {
        File a = Media.video(dir, "c.mp4", 320, 240, 1);
        File b = Media.video(dir, "d.mp4", 320, 240, 1);
        CombineVideoActivity activity = pick(CombineVideoActivity.class, a, b);
        activity.findViewById(R.id.saveButton).performClick();
        // This test takes hard_decode, so the join runs through both decode paths across the two
        // tests.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.hard_decode).performClick();
        awaitScreen(activity, FinishedWatermarkActivity.class);

        File out = Media.newest(new File(AllConstanceData.VideoPath), FileUtils.PREFIX_VIDEO_COMBINE_RESULT);
        // The joined result must still carry an audio stream.
        assertTrue(Media.probe(out).contains("codec_type=audio"));
    }
}
