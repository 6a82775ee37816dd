// Stand-in for the app's native FFmpeg bridge (JNI libraries built for Android): runs the same
// command lines with the machine's ffmpeg program (system property "ffmpeg.path", default
// /usr/bin/ffmpeg), one job at a time.
package com.ffmpegcmd;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FFmpegCmd {
    private static final String TAG = "FFmpegCmd";
    /** Only Android's ffmpeg build has this codec; the encoder it stands for here. */
    private static final String ANDROID_CODEC = "h264_mediacodec";
    private static final String ENCODER = "libx264";

    private static final Object JOB_LOCK = new Object();
    private static Process process;
    private static boolean stopped;
    private static volatile int currTimeMs;

    /**
     * Runs one ffmpeg command line (argv[0] is "ffmpeg") and blocks until it ends. Returns 100 when
     * ffmpeg finished without error, 1 when it failed or was stopped by nativeStopSave.
     */
    public static int run(String[] argv) {
        synchronized (JOB_LOCK) {
            List<String> cmd = toCommand(argv);
            Process p;
            synchronized (FFmpegCmd.class) {
                currTimeMs = 0;
                stopped = false;
                try {
                    p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                } catch (IOException e) {
                    Log.e(TAG, "cannot start " + cmd.get(0), e);
                    return 1;
                }
                process = p;
            }
            LinkedList<String> tail = new LinkedList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("out_time=")) {
                        int ms = parseTime(line.substring("out_time=".length()));
                        if (ms >= 0) {
                            currTimeMs = ms;
                        }
                    } else if (!line.contains("=") || line.contains(" ")) {
                        tail.add(line);
                        if (tail.size() > 20) {
                            tail.removeFirst();
                        }
                    }
                }
                int exit = p.waitFor();
                synchronized (FFmpegCmd.class) {
                    process = null;
                    if (exit == 0 && !stopped) {
                        return 100;
                    }
                    if (!stopped) {
                        Log.e(TAG, "ffmpeg exit " + exit + " for " + cmd + "\n" + String.join("\n", tail));
                    }
                    return 1;
                }
            } catch (IOException | InterruptedException e) {
                // Stopping the job closes its output, which ends the read here.
                p.destroy();
                synchronized (FFmpegCmd.class) {
                    process = null;
                    if (!stopped) {
                        Log.e(TAG, "ffmpeg job broken", e);
                    }
                }
                return 1;
            }
        }
    }

    /** Output time of the running job in ms, from ffmpeg's progress report (0 before the first). */
    public static int nativeGetCurrTime() {
        return currTimeMs;
    }

    /** Stops the running job, whose run call then returns 1. Returns 1 if a job was running, else 0. */
    public static synchronized int nativeStopSave() {
        if (process == null) {
            return 0;
        }
        stopped = true;
        process.destroy();
        return 1;
    }

    private static List<String> toCommand(String[] argv) {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("ffmpeg.path", "/usr/bin/ffmpeg"));
        cmd.add("-nostdin");
        cmd.add("-nostats");
        cmd.add("-progress");
        cmd.add("pipe:1");
        boolean beforeInput = true;
        for (int i = 1; i < argv.length; i++) {
            String a = argv[i];
            if ("-i".equals(a)) {
                beforeInput = false;
            }
            if (ANDROID_CODEC.equals(a) && i > 1 && isVideoCodecOption(argv[i - 1])) {
                if (beforeInput) {
                    // A decoder choice: the machine's own h264 decoder reads the input.
                    cmd.remove(cmd.size() - 1);
                } else {
                    cmd.add(ENCODER);
                }
                continue;
            }
            cmd.add(a);
        }
        return cmd;
    }

    private static boolean isVideoCodecOption(String option) {
        return "-vcodec".equals(option) || "-c:v".equals(option) || "-codec:v".equals(option);
    }

    /** "HH:MM:SS.micro" to ms; -1 for a negative or unreadable time. */
    private static int parseTime(String t) {
        if (t.startsWith("-")) {
            return -1;
        }
        String[] hms = t.trim().split(":");
        if (hms.length != 3) {
            return -1;
        }
        try {
            double s = Integer.parseInt(hms[0]) * 3600.0 + Integer.parseInt(hms[1]) * 60.0
                    + Double.parseDouble(hms[2]);
            return (int) Math.round(s * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
