/*
 * Binds finished watermark outputs, both images and .mp4 videos, into a selectable grid. It keeps
 * its own List<File> selection, separate from the path list in CommonAdapter, and File equality
 * decides membership. A tap toggles a file and hands the whole selection to
 * SelectInterface.selectItem, and a long press passes the single file to onLongClickItem. Videos
 * show a play label and a thumbnail image looked up under AllConstanceData.VideoPath.
 */
package com.dordenor.xiaodaomuyu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FinishedWatermarkAdapter extends CommonAdapter{
	
	/**
	 * Returned directly by getSelectImgsList, so callers see and can change the live selection.
	 */
	private List<File> mSelectedImage=new ArrayList<File>();
	private Context mContext=null;
	
	public interface SelectInterface{
		public void selectItem(List<File> imgsList);
		public void onLongClickItem(File file);
	}
	
	SelectInterface mSelectInterface=null;
	
	public FinishedWatermarkAdapter(Context context, List<File> mDatas,
			int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		mContext=context;
        mMediaMetadataRetriever = new MediaMetadataRetriever();
    }
	
	public List<File> getSelectImgsList(){
		return mSelectedImage;
	}
	
	public void clearSelectedList(){
		mSelectedImage.clear();
	}
	
	public void setSelectedImgsList(List<File> selectedList){
		// Copies the given files into the adapter's own list, so later changes to the argument do
		// not affect the selection.
		mSelectedImage.clear();
		mSelectedImage.addAll(selectedList);
	}
	
	@Override
	public void convert(ViewHolder helper, final File file,final int position) {
		helper.setImageResource(R.id.id_share_image, R.drawable.pictures_no);
		final String item = file.getAbsolutePath();
		final ImageView mImageView = helper.getView(R.id.id_share_image);
		final ImageView mSelect = helper.getView(R.id.id_share_select);
		final TextView play = helper.getView(R.id.play_button);
		play.setVisibility(View.GONE);
		
		if (item.endsWith(".mp4")) {
			helper.setImageResource(R.id.id_share_image, R.drawable.video_no);
			play.setVisibility(View.VISIBLE);
			// The .mp4 suffix guarantees a dot, so lastIndexOf is never -1 here. Example: clip.mp4
			// loads its thumbnail from VideoPath/clip.
			String shortName = file.getName().substring(0,
					file.getName().lastIndexOf("."));
			helper.setImageByUrl(R.id.id_share_image, AllConstanceData.VideoPath
					+ "/" + shortName);
		} else {
			helper.setImageByUrl(R.id.id_share_image, item);
		}

		mSelect.setVisibility(View.INVISIBLE);
		if (mSelectedImage.contains(file)) {
			mSelect.setVisibility(View.VISIBLE);

				mSelect.setBackgroundResource(R.drawable.pics_selected);
				mImageView.setColorFilter(Color.parseColor("#77000000"));

		}
		
		// Clears the tint that the block above set; the check at the end sets it again for
		// selected files, so selected tiles end tinted and the others plain.
		mImageView.setColorFilter(null);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (mSelectedImage.contains(file)) {
						mSelectedImage.remove(file);
						mSelect.setVisibility(View.INVISIBLE);
						mImageView.setColorFilter(null);
					} else {
						mSelectedImage.add(file);
						mSelect.setVisibility(View.VISIBLE);
						mSelect.setBackgroundResource(R.drawable.pics_selected);
						mImageView.setColorFilter(Color.parseColor("#77000000"));

				}
				
				if (mSelectInterface != null) {
					// Passes the live list, not a copy.
					mSelectInterface.selectItem(mSelectedImage);
				}

			}
		});
		mImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mSelectInterface != null) {
					mSelectInterface.onLongClickItem(file);
				}
				// Returning true consumes the long press, so no click is delivered for it.
				return true;
			}
		});
		if (mSelectedImage.contains(file)) {
			mSelect.setBackgroundResource(R.drawable.pics_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}
	}

	public void setSelectInterface(SelectInterface selectInterface) {
		mSelectInterface = selectInterface;
	}

	MediaMetadataRetriever mMediaMetadataRetriever;

}
