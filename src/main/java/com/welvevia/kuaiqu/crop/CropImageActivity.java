package com.welvevia.kuaiqu.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.welvevia.kuaiqu.ui.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen started by Crop: shows the picture (the intent's data) with a crop frame; "done"
 * writes the framed part as PNG to the output Uri and returns RESULT_OK with it, "cancel" returns
 * RESULT_CANCELED. A picture that can't be read or written returns Crop.RESULT_ERROR with the error.
 */
public class CropImageActivity extends Activity implements View.OnClickListener {
	private static final int MAX_SIDE = 2048;

	private CropImageView mCropView;
	private Uri mOutput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		mCropView = (CropImageView) findViewById(R.id.crop_image);
		((Button) findViewById(R.id.crop_done)).setOnClickListener(this);
		((Button) findViewById(R.id.crop_cancel)).setOnClickListener(this);

		Intent intent = getIntent();
		mOutput = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			Bitmap bitmap = decode(intent.getData());
			if (bitmap == null) {
				throw new IOException("无法读取图片: " + intent.getData());
			}
			mCropView.setImage(bitmap, intent.getBooleanExtra(Crop.EXTRA_CIRCLE, false));
		} catch (IOException e) {
			fail(e);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.crop_done) {
			try {
				OutputStream out = open(mOutput);
				try {
					mCropView.getCroppedBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, mOutput));
				finish();
			} catch (IOException e) {
				fail(e);
			}
		} else if (v.getId() == R.id.crop_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void fail(Exception e) {
		setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
		finish();
	}

	private Bitmap decode(Uri uri) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		read(uri, opts);
		int sample = 1;
		while (opts.outWidth / sample > MAX_SIDE || opts.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return read(uri, opts);
	}

	private Bitmap read(Uri uri, BitmapFactory.Options opts) throws IOException {
		if ("file".equals(uri.getScheme())) {
			return BitmapFactory.decodeFile(uri.getPath(), opts);
		}
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	private OutputStream open(Uri uri) throws FileNotFoundException {
		if (uri == null) {
			throw new FileNotFoundException("no output");
		}
		return "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath()) : getContentResolver().openOutputStream(uri);
	}
}
