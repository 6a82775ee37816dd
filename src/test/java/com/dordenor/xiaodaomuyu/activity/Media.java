/*
 * Builds and inspects small media files for the video tests, using the ffmpeg and ffprobe
 * installed at /usr/bin on the test machine. make runs ffmpeg and fails the test on a non-zero
 * exit, showing ffmpeg's log. video creates a test-pattern H.264 clip with an AAC tone and
 * registers its size, bitrate and duration with ShadowMediaMetadataRetriever, which Robolectric
 * code reads instead of the file. probe and duration parse ffprobe's key=value output. frame and
 * diff compare grayscale frames pixel by pixel. await polls while advancing the main looper.
 */
package com.dordenor.xiaodaomuyu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Small media made with the machine's ffmpeg for the video tests, and ffprobe to read results. */
final class Media {
    private Media() {
    }

    /** Makes a file with /usr/bin/ffmpeg from the given arguments (inputs, codecs) into dir. */
    static File make(File dir, String name, String... args) throws Exception {
        File out = new File(dir, name);
        // -nostdin stops ffmpeg from reading the console, -v error keeps the log to errors, and -y
        // overwrites an existing output.
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getAbsolutePath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read fully before waitFor, so a full pipe cannot stall ffmpeg; the log
        // becomes the assertion message.
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(log, 0, p.waitFor());
        return out;
    }

    /** A w x h H.264 video of the given seconds with an AAC tone. */
    static File video(File dir, String name, int w, int h, int seconds) throws Exception {
        // Uses a 10 fps test pattern and a 440 Hz sine of the same length; -shortest ends the file
        // with the shorter stream.
        File f = make(dir, name, "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:v", "libx264", "-pix_fmt",
                "yuv420p", "-c:a", "aac", "-shortest");
        // What the device's media retriever would report for the file.
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
        // The bitrate is a fixed value, and the duration is in milliseconds; for example, 3
        // seconds is registered as "3000".
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "400000");
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + seconds * 1000);
        return f;
    }

    /** ffprobe's answer for one file: stream lines "codec_type=..", "width=..", and "duration=.." of the format. */
    static String probe(File f) throws IOException, InterruptedException {
        // default=nw=1 drops the section wrappers, so each value comes as one key=value line.
        Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height:format=duration", "-of", "default=nw=1", f.getAbsolutePath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit status is not checked; callers look at the text.
        p.waitFor();
        return out;
    }

    /** The gray pixels of f's frame at 1 s, after the ffmpeg filter vf. */
    static byte[] frame(File f, String vf) throws Exception {
        // Seeks to 1 s, takes one frame and writes raw 8-bit gray, one byte per pixel in rows,
        // into a new temporary folder on each call.
        return Files.readAllBytes(make(tempDir(), "frame.gray", "-ss", "1", "-i", f.getAbsolutePath(),
                "-frames:v", "1", "-vf", vf, "-f", "rawvideo", "-pix_fmt", "gray").toPath());
    }

    /** The mean difference of two gray frames w pixels wide within the box x, y, bw, bh. */
    static double diff(byte[] a, byte[] b, int w, int x, int y, int bw, int bh) {
        long sum = 0;
        for (int j = y; j < y + bh; j++) {
            for (int i = x; i < x + bw; i++) {
                // The pixel at (i, j) sits at j*w+i, and & 0xff reads each byte as 0 to 255. For
                // example, a 10x10 box where every pixel differs by 3 gives 300/100 = 3.0.
                sum += Math.abs((a[j * w + i] & 0xff) - (b[j * w + i] & 0xff));
            }
        }
        // An empty box divides 0 by 0 and gives NaN.
        return (double) sum / (bw * bh);
    }

    static double duration(File f) throws Exception {
        for (String line : probe(f).split("\n")) {
            if (line.startsWith("duration=")) {
                // substring(9) skips "duration=", leaving the seconds as a decimal.
                return Double.parseDouble(line.substring(9));
            }
        }
        // probe runs again here only to put ffprobe's output in the message.
        throw new AssertionError("no duration: " + probe(f));
    }

    static File newest(File dir, String prefix) {
        File best = null;
        File[] files = dir.listFiles();
        // listFiles returns null for a missing folder, which is treated as empty, so the result is
        // null.
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith(prefix) && f.getName().endsWith(".mp4")
                    && (best == null || f.lastModified() >= best.lastModified())) {
                best = f;
            }
        }
        return best;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 60 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor also moves the looper's clock on, so delayed messages become due while the
            // condition is polled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A final idle runs whatever was already posted when the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File tempDir() throws IOException {
        File dir = Files.createTempDirectory("video-test").toFile();
        dir.deleteOnExit();
        return dir;
    }
}
