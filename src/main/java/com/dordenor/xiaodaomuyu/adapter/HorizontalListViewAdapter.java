/*
 * Binds a list of file paths to a horizontal strip and decodes each thumbnail synchronously in
 * getView, with one extra cell at the end for adding.
 */
package com.dordenor.xiaodaomuyu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dordenor.xiaodaomuyu.R;

import java.util.List;

/**
 * Thumbnails of the chosen pictures or videos, one per path, followed by an "add" cell at
 * position getCount() - 1 (which equals the number of paths).
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private final Context mContext;
	private List<String> mPaths;

	public HorizontalListViewAdapter(Context context, List<String> paths) {
		mContext = context;
		mPaths = paths;
	}

	/**
	 * This replaces the list reference only; callers still need notifyDataSetChanged for the strip
	 * to redraw.
	 */
	public void setImgPath(List<String> paths) {
		mPaths = paths;
	}

	@Override
	public int getCount() {
		// The count is always at least one, so an empty list shows just the add cell.
		return mPaths.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no item and returns null.
		return position < mPaths.size() ? mPaths.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.horizontal_list_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.horizontal_list_item_image);
		if (position == mPaths.size()) {
			image.setImageResource(R.drawable.horizontal_list_add);
		} else {
			String path = mPaths.get(position);
			// The path is tried as a video first; when that yields nothing it is decoded as a
			// picture, and if that fails too the placeholder is shown.
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			if (thumb == null) {
				thumb = BitmapFactory.decodeFile(path);
			}
			if (thumb != null) {
				// extractThumbnail crops to a centred square before scaling, so a 320x240 frame
				// keeps its middle 240x240 and shrinks that to 160x160.
				image.setImageBitmap(ThumbnailUtils.extractThumbnail(thumb, 160, 160));
			} else {
				image.setImageResource(R.drawable.video_no);
			}
		}
		return convertView;
	}
}
