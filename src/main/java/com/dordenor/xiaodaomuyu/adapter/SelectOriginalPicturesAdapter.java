/*
 * Adds nothing to CommonAdapter: the constructor passes the files and the item layout straight
 * through, so all behaviour is CommonAdapter's.
 */
package com.dordenor.xiaodaomuyu.adapter;

import android.content.Context;

import java.io.File;
import java.util.List;

/** The source-picture picker's grid: CommonAdapter's multi-select over files with the camera tile. */
public class SelectOriginalPicturesAdapter extends CommonAdapter {
	public SelectOriginalPicturesAdapter(Context context, List<File> datas, int itemLayoutId) {
		super(context, datas, itemLayoutId);
	}
}
