/*
 * Shows files as image tiles, with a "/capture" entry drawn as the camera icon, and marks tiles
 * whose path is in the inherited selection list. Unlike CommonAdapter, its convert attaches no
 * click handlers, so selection changes only through setSelectArrayList. getListData returns the
 * list passed to the constructor.
 */
package com.dordenor.xiaodaomuyu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;

import java.io.File;
import java.util.List;

public class SelectWatermarkPictureAdapter extends CommonAdapter {
	private List<File> myDatas;
	public SelectWatermarkPictureAdapter(Context context, List<File> mDatas,
			int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		myDatas = mDatas;
	}

	public List<File> getListData() {
		return myDatas;
	}

	@Override
	public void convert(ViewHolder helper, final File file,final int position) {
		helper.setImageResource(R.id.id_item_image,
				R.drawable.listview_item_down);
		final String item = file.getAbsolutePath();
		String tempFileString = item;
		String dirFileString = tempFileString;

		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		if (item.equals("/capture")) {
			helper.setImageResource(R.id.id_item_image,
					R.drawable.ic_capture);
			helper.getView(R.id.id_item_image).setTag("capture");
			mSelect.setVisibility(View.INVISIBLE);
		} else {
			helper.setImageByUrl(R.id.id_item_image, dirFileString);

			mSelect.setVisibility(View.INVISIBLE);
			if (mSelectedImage.contains(dirFileString)) {
				mSelect.setVisibility(View.VISIBLE);

				mSelect.setBackgroundResource(R.drawable.pics_selected);
				mImageView.setColorFilter(Color.parseColor("#33FFFFFF"));

			}

			// Runs after the selection check, so every non-capture tile ends with no tint;
			// selection shows only through the check mark.
			mImageView.setColorFilter(null);

		}
	}

}
