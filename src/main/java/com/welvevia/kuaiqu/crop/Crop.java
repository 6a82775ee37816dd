package com.welvevia.kuaiqu.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * Starts the crop screen (CropImageActivity) for a picture and reads its result; also opens the
 * gallery to pick a picture. Usage: new Crop(source).output(target).setCropType(circle).start(activity),
 * then in onActivityResult for REQUEST_CROP: getOutput(result) on RESULT_OK, getError(result) on
 * RESULT_ERROR.
 */
public class Crop {
	public static final int REQUEST_CROP = 6709;
	public static final int REQUEST_PICK = 9162;
	public static final int RESULT_ERROR = 404;

	static final String EXTRA_CIRCLE = "circle_crop";
	static final String EXTRA_ERROR = "error";

	private final Intent cropIntent = new Intent();

	public Crop(Uri source) {
		cropIntent.setData(source);
	}

	/** Where the cropped picture (PNG) is written. */
	public Crop output(Uri output) {
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	/** true: a round crop (square frame, transparent outside the circle); false: a rectangle. */
	public Crop setCropType(boolean circle) {
		cropIntent.putExtra(EXTRA_CIRCLE, circle);
		return this;
	}

	public void start(Activity activity) {
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}

	/** Opens the system's picture picker; the picked picture's Uri comes back for REQUEST_PICK. */
	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		try {
			activity.startActivityForResult(intent, REQUEST_PICK);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "没有找到相册", Toast.LENGTH_SHORT).show();
		}
	}

	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
	}
}
