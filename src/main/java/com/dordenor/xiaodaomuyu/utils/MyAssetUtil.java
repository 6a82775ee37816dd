/*
 * Copies every file listed under the assets folder into the app's external files folder, one file
 * at a time through an 8 KB buffer. Names already present in the target are skipped.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled files of the assets folder "app_info" (the default GIF watermark, the share
 * picture) into getExternalFilesDir(null)/app_info, where MyConfig and MenuMainActivity read
 * them. A file already there is kept.
 */
public class MyAssetUtil {
	private static final String FOLDER = "app_info";
	private final Context mContext;

	public MyAssetUtil(Context context) {
		mContext = context;
	}

	public void copy() throws IOException {
		File target = new File(mContext.getExternalFilesDir(null), FOLDER);
		target.mkdirs();
		AssetManager assets = mContext.getAssets();
		for (String name : assets.list(FOLDER)) {
			File out = new File(target, name);
			// Existing files are never overwritten, so a changed asset reaches only devices that
			// lack that file.
			if (out.exists()) {
				continue;
			}
			InputStream in = assets.open(FOLDER + "/" + name);
			OutputStream os = new FileOutputStream(out);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, so any result of 0 or less ends the copy.
			while ((n = in.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
			os.close();
			in.close();
		}
	}
}
