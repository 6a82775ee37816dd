/*
 * Builds timestamped output file names from a prefix and an extension; the public prefix constants
 * supply the prefixes for each kind of output.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    public static String PREFIX_PICTURE = "水印图片by小道木鱼";
    public static String PREFIX_CAMERA = "拍照水印by小道木鱼";
    public static String PREFIX_VIDEO = "水印视频by小道木鱼";
    public static String PREFIX_FILTER = "视频摄像by小道木鱼";
    public static String PREFIX_QRC = "小道木鱼二维码";
    public static String PREFIX_VIDEO_CROP = "裁剪视频by小道木鱼";
    public static String PREFIX_VIDEO_COMBINE = "合并视频by小道木鱼";
    public static String PREFIX_VIDEO_COMBINE_TEMP = "合并视频临时by小道木鱼";
    public static String PREFIX_VIDEO_COMBINE_RESULT = "合并视频结果by小道木鱼";


    public static String generateFileName(String prefix, String suffix) {
        // H and m print without zero padding while ss and SSS are padded, so 9:05:07.123 gives the
        // time part 9507123.
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HmssSSS",
                Locale.getDefault());
        String dateTime = df.format(new Date());

        StringBuilder sb = new StringBuilder();
        // A null or empty prefix is skipped, but the underscore is still appended, so the name
        // then starts with "_".
        if (!TextUtils.isEmpty(prefix))
            sb.append(prefix);

        sb.append("_");
        sb.append(dateTime);
        // The suffix must not be null; "mp4" and ".mp4" both end the name with ".mp4".
        if (!suffix.startsWith("."))
            sb.append(".");
        sb.append(suffix);
        return sb.toString();
    }

}
