/*
 * Holds the parameters of one watermarking job and turns them into an ffmpeg command line with
 * toCmdString. The parameters are the source file, the overlay image or video, the overlay size
 * and position, the output path, a thread count and a time window. The class is Serializable
 * because MTWaterMarkingManager ships it to the service as an Intent extra. The constant passed to
 * setWatermarkType selects the command template. The hard-decode setting from MyConfig, read at
 * call time through the passed Context, picks between a software variant and a MediaCodec-decoding
 * variant.
 */
package com.dordenor.xiaodaomuyu.manager;

import android.content.Context;

import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.Serializable;

//水印参数bean
public class WaterMarkingCmd implements Serializable {
    public static final int PICTURE_AND_PNG_JPG_GIF = 0; //图片加png/jpg/gif
    public static final int VIDEO_AND_PNG_JPG = 1; //视频加png/jpg,多线程
    public static final int VIDEO_AND_GIF = 2; //视频加gif,多线程
    public static final int TEST = 3; //测试
    public static final int PICTURE_AND_VIDEO = 4; //视频加视频

    /**
     * Stays -1 until setWatermarkType is called; with -1, or any value other than the five
     * constants, toCmdString returns null.
     */
    private int watermarkType = -1;
    /**
     * Start and end, in seconds, of the window in which the video templates show the overlay; if
     * both stay at 0, the overlay appears only at t = 0.
     */
    private int minValue;
    private int maxValue;

    public WaterMarkingCmd(String srcFilePath, String waterMarkImgPath, int imageWidth, int imageHeight, int posX, int posY, String outFilePath) {
        this.srcFilePath = srcFilePath;
        this.waterMarkImgPath = waterMarkImgPath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.posX = posX;
        this.posY = posY;
        this.outFilePath = outFilePath;
    }

    public WaterMarkingCmd(String srcFilePath, String waterMarkImgPath, int imageWidth, int imageHeight, int posX, int posY, String outFilePath, String previewVideoImagePath) {
        this.srcFilePath = srcFilePath;
        this.waterMarkImgPath = waterMarkImgPath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.posX = posX;
        this.posY = posY;
        this.outFilePath = outFilePath;
        this.previewVideoImagePath = previewVideoImagePath;
    }

    public void setThreadCount(int mThreadCount) {
        this.threadCount = mThreadCount;
    }

    public void setMinValue(int min) {
        this.minValue = min;
    }

    public void setMaxValue(int max) {
        this.maxValue = max;
    }

    public void setWatermarkType(int tag) {
        this.watermarkType = tag;
    }

    /**
     * Inserted into -threads as text; starts at 1.
     */
    private int threadCount = 1;

    public int getThreadCount() {
        return threadCount;
    }

    private String srcFilePath;//输入文件路径

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    private String waterMarkImgPath;//水印图路径

    public String getWaterMarkImgPath() {
        return waterMarkImgPath;
    }

    public void setWaterMarkImgPath(String waterMarkImgPath) {
        this.waterMarkImgPath = waterMarkImgPath;
    }

    private int imageWidth;//水印宽度

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    private int imageHeight;//水印高度

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    private int posX;//在原图上的x坐标

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    private int posY;//在原图上的y坐标

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    private String outFilePath;//打完水印以后输出文件的路径

    public String getOutFilePath() {
        return outFilePath;
    }

    public void setOutFilePath(String outFilePath) {
        this.outFilePath = outFilePath;
    }

    private String previewVideoImagePath;//预览图片路径

    public String getPreviewVideoImagePath() {
        return previewVideoImagePath;
    }

    public void setPreviewVideoImagePath(String previewVideoImagePath) {
        this.previewVideoImagePath = previewVideoImagePath;
    }

    public String toCmdString(Context mContext) {
        String mCmd = null;
        // This is the off-window coordinate: outside [minValue, maxValue], x and y become 10000,
        // which lies beyond the frame of any video narrower than that. Example: with minValue 2
        // and maxValue 5, x is posX at t = 3 and 10000 at t = 6.
        int max_length = 10000;
        if (watermarkType == VIDEO_AND_GIF) { //视频加gif
            boolean isHardDecode = MyConfig.getIsHardDecode(mContext);
            if (!isHardDecode) {
                // -ignore_loop 0 makes the GIF input loop, and shortest=1 ends the output when the
                // source video ends instead of running on with the looping GIF.
                mCmd = "ffmpeg -y -threads %s -i %s -ignore_loop 0 -i %s -filter_complex [0:0]scale=iw:ih[a];[1:0]scale=%d:%d[wm];[a][wm]overlay=x='if(gte(t,%d)*lte(t,%d),%d,%d)':y='if(gte(t,%d)*lte(t,%d),%d,%d)':shortest=1 %s";
            } else {
                // Placed before the first -i, -vcodec h264_mediacodec selects the MediaCodec H.264
                // decoder for the source video only.
                mCmd = "ffmpeg -y -vcodec h264_mediacodec -threads %s -i %s -ignore_loop 0 -i %s -filter_complex [0:0]scale=iw:ih[a];[1:0]scale=%d:%d[wm];[a][wm]overlay=x='if(gte(t,%d)*lte(t,%d),%d,%d)':y='if(gte(t,%d)*lte(t,%d),%d,%d)':shortest=1 %s";
            }

            // The arguments must follow the placeholders in order: threads (as a String, for %s),
            // source, GIF, size, then the window with x, the window with y, and finally the
            // output.
            mCmd = String.format(mCmd, "" + threadCount, srcFilePath, waterMarkImgPath, imageWidth, imageHeight, minValue, maxValue, posX, max_length, minValue, maxValue, posY, max_length, outFilePath);
        } else if (watermarkType == VIDEO_AND_PNG_JPG) {
            boolean isHardDecode = MyConfig.getIsHardDecode(mContext);
            if (!isHardDecode) {
                mCmd = "ffmpeg -y -threads %s -i %s -threads %s -vf movie=%s,scale=%d:%d[over1],[in][over1]overlay=x='if(gte(t,%d)*lte(t,%d),%d,%d)':y='if(gte(t,%d)*lte(t,%d),%d,%d)'[out] %s";
            } else {
                // Besides the decoder option, this variant ends the filter chain with
                // format=pix_fmts=yuv420p.
                mCmd = "ffmpeg -y -vcodec h264_mediacodec -threads %s -i %s -threads %s -vf movie=%s,scale=%d:%d[over1],[in][over1]overlay=x='if(gte(t,%d)*lte(t,%d),%d,%d)':y='if(gte(t,%d)*lte(t,%d),%d,%d)',format=pix_fmts=yuv420p[out] %s";
            }

            // threadCount fills both -threads slots: the first applies to the input, the second,
            // placed after -i, to the output.
            mCmd = String.format(mCmd, "" + threadCount, srcFilePath, "" + threadCount, waterMarkImgPath, imageWidth, imageHeight, minValue, maxValue, posX, max_length, minValue, maxValue, posY, max_length, outFilePath);
        } else if (watermarkType == PICTURE_AND_PNG_JPG_GIF) {
            boolean isHardDecode = MyConfig.getIsHardDecode(mContext);
            if (!isHardDecode) {
                // There is no time window here; the overlay sits at a fixed posX, posY for the
                // whole picture.
                mCmd = "ffmpeg -y -threads %s -i %s -vf movie=%s,scale=%d:%d[over1];[in][over1]overlay=%d:%d[out] %s";
            } else {
                mCmd = "ffmpeg -y -threads %s -i %s -vf movie=%s,scale=%d:%d[over1];[in][over1]overlay=%d:%d[out] %s";
            }

            mCmd = String.format(mCmd, "" + threadCount, srcFilePath, waterMarkImgPath, imageWidth, imageHeight, posX, posY, outFilePath);
        }
        else if(watermarkType == TEST){
            // Uses a fixed delogo box; none of the size, position, window or thread fields are
            // read.
            mCmd = "ffmpeg -y -i %s -vf delogo=x=45:y=45:w=100:h=50 %s";
            mCmd = String.format(mCmd, srcFilePath, outFilePath);
        }
        else if(watermarkType == PICTURE_AND_VIDEO){
            // 视频加视频
            boolean isHardDecode = MyConfig.getIsHardDecode(mContext);
            if (!isHardDecode) {
                // Audio is mapped from the second input, not the source. This template has no
                // -threads.
                mCmd = "ffmpeg -y -i %s -i %s -filter_complex [0:v]scale=iw:ih[v];[1:a]atempo=1[a];[1:v]scale=%d:%d[vv];[v][vv]overlay=%d:%d[bb] -map [a] -map [bb] %s";
            } else {
                mCmd = "ffmpeg -y -vcodec h264_mediacodec -i %s -i %s -filter_complex [0:v]scale=iw:ih[v];[1:a]atempo=1[a];[1:v]scale=%d:%d[vv];[v][vv]overlay=%d:%d[bb] -map [a] -map [bb] %s";
            }
            // waterMarkImgPath is the second input, here a video scaled to imageWidth by
            // imageHeight, and it must have an audio stream for [1:a] to resolve.
            mCmd = String.format(mCmd, srcFilePath,waterMarkImgPath, imageWidth, imageHeight, posX, posY, outFilePath);
        }
        return mCmd;
    }
}
