/*
 * Starts image picking in one of two ways, both using the caller's request code. One is the media
 * picker library, whose options never fix the aspect ratio and turn on cropping only when asked.
 * The other is the app's own photo activity.
 */
package com.dordenor.xiaodaomuyu.template.utils;

import android.app.Activity;

import com.dordenor.xiaodaomuyu.template.ShowPhotoActivity;

import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * 图片选择助手
 */
public class ImagePickHelper {

	public static MediaOptions buildOptions(boolean isCropped) {
		MediaOptions.Builder builder = new MediaOptions.Builder();
		MediaOptions options = isCropped ? builder.setIsCropped(true).setFixAspectRatio(false).build() : builder.setFixAspectRatio(false).build();
		return options;
	}

	public static void doPickImage(Activity context, int requestCode, boolean isCropped) {
		MediaOptions options = ImagePickHelper.buildOptions(isCropped);
		MediaPickerActivity.open(context, requestCode, options);
	}

	public static void doPickImageCustom(Activity context, int requestCode) {
		ActivityHelper.startActivityForResult(context, ShowPhotoActivity.class, requestCode);
	}

}
