/*
 * A template for grid screens: subclasses supply the views and the data, and this base calls them
 * in a fixed order. It also offers two file helpers, one that lists the picture files of a folder
 * and one that sorts files by modification time.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.dordenor.xiaodaomuyu.camera.utils.FileOperateUtil;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the grid screens of both programs: onCreate calls initView, then InitData. T is the
 * type of the grid's items and A the adapter's type.
 */
public abstract class AbstractGridViewActivity<T, A extends BaseAdapter> extends Activity {
	protected GridView mGridView;
	protected A mAdapter;
	protected List<T> mGridViewDataList = new ArrayList<T>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView runs before InitData, so InitData can rely on whatever views and adapter
		// initView set up.
		initView();
		InitData();
	}

	protected abstract void initView();

	protected abstract void InitData();

	/** Sorts the files newest first. */
	protected void collectionsSort(List<File> files) {
		FileOperateUtil.sortNewestFirst(files);
	}

	/** The image files (jpg, jpeg, png, gif) directly in dir. */
	protected List<File> getArrayListFromDirPath(String dir) {
		List<File> list = new ArrayList<File>();
		// A null dir, or a path that is not a readable folder, gives a null array, and the method
		// then returns an empty list rather than null; subfolders are skipped, not searched.
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && GetImageFolderSingleInstance.isImage(f.getName())) {
					list.add(f);
				}
			}
		}
		return list;
	}
}
