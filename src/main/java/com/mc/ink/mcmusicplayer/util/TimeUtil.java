/*
 * Formats a millisecond duration as zero-padded "minutes:seconds", rounding the leftover
 * milliseconds to the nearest second; for example 125400 ms gives 2 minutes and round(5.4)=5, so
 * "02:05".
 */
package com.mc.ink.mcmusicplayer.util;

public class TimeUtil {


    public static String timeParse(long duration) {
        StringBuffer time = new StringBuffer();
        long minute = duration / 60000;
        long seconds = duration % 60000;
        long second = Math.round((float) seconds / 1000);
        if (minute < 10) {
            time.append("0");
        }

        time.append(minute + ":");

        if (second < 10) {
            time.append("0" + second);
        } else {
            time.append(second + "");
        }

        return time.toString();
    }
}
