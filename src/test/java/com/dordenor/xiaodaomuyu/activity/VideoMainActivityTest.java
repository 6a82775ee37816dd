/*
 * Tests adding a picture watermark to a video through VideoMainActivity and WaterMarkingService. A
 * blue 160x120 one-second clip is made with the system ffmpeg and its size and duration are
 * registered with ShadowMediaMetadataRetriever, so the screen reads them for that path. The clip
 * is picked, then a red and a green 20x20 picture are chosen and saved in turn; each save leaves a
 * service intent that is captured rather than run. Both intents are fed to one service instance,
 * the test waits until the works screen has been started twice, and each job's own output frame is
 * checked for its colour at the placed spot.
 */
package com.dordenor.xiaodaomuyu.activity;

import static com.dordenor.xiaodaomuyu.activity.ImgMainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.manager.WaterMarkingCmd;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import vn.tungdx.mediapicker.MediaItem;

/** Adding a picture watermark to a video: the service writes the video with the watermark where it was placed. */
@RunWith(RobolectricTestRunner.class)
public class VideoMainActivityTest {

    /**
     * Runs the system ffmpeg with -y so outputs are overwritten and -nostdin so it never waits on
     * input; all output goes to /dev/null and only the exit code 0 is checked.
     */
    private static void ffmpeg(String... args) throws Exception {
        // Three slots for the fixed leading arguments, followed by the caller's.
        String[] cmd = new String[args.length + 3];
        cmd[0] = "/usr/bin/ffmpeg";
        cmd[1] = "-y";
        cmd[2] = "-nostdin";
        System.arraycopy(args, 0, cmd, 3, args.length);
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor());
    }

    private static File picture(File dir, String name, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        // 400 is 20 times 20: i % 20 is the column and i / 20 the row, so every pixel gets the
        // colour.
        for (int i = 0; i < 400; i++) {
            image.setRGB(i % 20, i / 20, rgb);
        }
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Chooses the watermark picture on the screen, saves, and returns the job handed to the service. */
    private static Intent chooseAndSave(VideoMainActivity screen, File mark) {
        screen.findViewById(R.id.video_main_pick_watermark).performClick();
        // Picking a watermark must start SelectWatermarkPictureActivity for a result; the intent
        // is kept to answer it.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectWatermarkPictureActivity.class.getName(), chooser.getComponent().getClassName());
        Bundle chosen = new Bundle();
        chosen.putString("Shuiyin_Path", mark.getPath());
        // The chosen path goes back in a bundle under "Shuiyin_Path", itself under "All_Shuiyin".
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("All_Shuiyin", chosen));
        // Runs the result handling so the picture is set before save is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.video_main_save).performClick();
        // Save starts the service; Robolectric only records that start, so the returned intent is
        // run later by the test.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The output's first frame is the video's blue, with the picture's colour (at bit shift) where it was placed. */
    private static void assertWatermark(File dcim, Intent job, int shift) throws Exception {
        // The job's command gives the output path and where and how large the watermark was
        // placed.
        WaterMarkingCmd cmd = (WaterMarkingCmd) job.getSerializableExtra("key_cmd");
        File frame = new File(dcim, "frame.png");
        // Extracts the output's first frame; frame.png is overwritten on each call thanks to -y.
        ffmpeg("-i", cmd.getOutFilePath(), "-frames:v", "1", frame.getPath());
        BufferedImage out = ImageIO.read(frame);
        assertEquals(160, out.getWidth());
        // Centre of the placed picture, which must lie inside the 160x120 frame.
        int cx = cmd.getPosX() + cmd.getImageWidth() / 2, cy = cmd.getPosY() + cmd.getImageHeight() / 2;
        assertTrue("watermark inside the video", cx > 0 && cx < 160 && cy > 0 && cy < 120);
        int rgb = out.getRGB(cx, cy);
        // shift 16 reads the red byte and 8 the green: for 0xFF0000 the red byte is near 255, so
        // the centre must have that channel above 180 and blue below 80.
        assertTrue(Integer.toHexString(rgb), ((rgb >> shift) & 0xff) > 180 && (rgb & 0xff) < 80);
        rgb = out.getRGB(2, 2);
        // Pixel (2, 2) is read as background: strong blue, red below 80.
        assertTrue(Integer.toHexString(rgb), (rgb & 0xff) > 180 && ((rgb >> 16) & 0xff) < 80);
    }

    @Test
    public void theWatermarkedVideoIsWrittenAndMyWorksOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        new File(AllConstanceData.ImageTempPath).mkdirs();
        File video = new File(dcim, "clip.mp4");
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=160x120:d=1", "-pix_fmt", "yuv420p", video.getPath());
        // Metadata is keyed by the file path, so the screen gets width 160, height 120 and 1000 ms
        // for this clip.
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The service is only created here; onStartCommand is called by hand below.
        WaterMarkingService service = Robolectric.setupService(WaterMarkingService.class);

        VideoMainActivity screen = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
        // Runs the screen's start-up posts so the picker request is queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        ArrayList<MediaItem> picked = new ArrayList<>();
        picked.add(new MediaItem(MediaItem.VIDEO, Uri.fromFile(video)));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_media_selected", picked));

        // two saves in a row, the second with another picture: each task keeps its own
        Intent red = chooseAndSave(screen, picture(dcim, "red.png", 0xFF0000));
        Intent green = chooseAndSave(screen, picture(dcim, "green.png", 0x00FF00));
        // Both jobs go to the same service instance, with start ids 1 and 2.
        service.onStartCommand(red, 0, 1);
        service.onStartCommand(green, 0, 2);
        // Held in an array so the lambda can change the count.
        int[] done = {0};
        waitFor(() -> {
            // getNextStartedActivity removes each start from the queue, so every launch of the
            // works screen is counted once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent().equals(new ComponentName(app, FinishedWatermarkActivity.class))) {
                done[0]++;
            }
            return done[0] == 2;
        });

        assertWatermark(dcim, red, 16);
        assertWatermark(dcim, green, 8);
    }
}
