/*
 * Shows finished images and .mp4 videos in a grid where a tap toggles selection and a long press
 * hands the file to the owner. It overrides convert from CommonAdapter and keeps its own private
 * mSelectedImage list of File objects, which hides the inherited list of path strings. The
 * parent's getSelectArrayList therefore does not return the selection this grid edits. Each toggle
 * passes the whole live list to SelectInterface.selectItem, and setSelectedImgsList copies a
 * caller's list into it rather than adopting it.
 */
package com.welvevia.kuaiqu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.ui.R;
import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FinishDealAdapter extends CommonAdapter{
	
	public FinishDealAdapter(Context context, List<File> mDatas, int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
		// Field initializers run after super returns and set this class's own mContext to null, so
		// the context has to be assigned here, after them.
		mContext = context;
	}

	/**
	 * Membership uses File.equals, which compares abstract pathnames, so a different File object
	 * with the same path counts as selected.
	 */
	private List<File> mSelectedImage = new ArrayList<File>();
	
	private Context mContext = null;
	public List<File> getSelectImgsList()
	{
		return mSelectedImage;
	}
	public void clearSelectedList(){
		mSelectedImage.clear();
	}
	
	/**
	 * Copies the entries, so later toggles do not alter the caller's list, and passing
	 * getSelectImgsList itself would empty it first.
	 */
	public void setSelectedImgsList(List<File> selectedList){
		mSelectedImage.clear();
		mSelectedImage.addAll(selectedList);
	}
	
	@Override
	public void convert(final ViewHolder helper,final  File file,int position)
	{		
		helper.setImageResource(R.id.id_share_image, R.drawable.pictures_no);
		final String item = file.getAbsolutePath();
		final ImageView mImageView = (ImageView) helper.getView(R.id.id_share_image);
		final ImageView mSelect = (ImageView) helper.getView(R.id.id_share_select);
		final TextView  play =(TextView) helper.getView(R.id.play_button);
		play.setVisibility(View.GONE);
		helper.setImageByUrl(R.id.id_share_image,item);
		mSelect.setVisibility(View.INVISIBLE);
		// Videos show a thumbnail loaded from VideoPath plus the name without its last extension,
		// e.g. "clip.mp4" becomes VideoPath + "/clip". Because the name ends in ".mp4",
		// lastIndexOf always finds a dot.
		if(item.endsWith(".mp4")){
			helper.setImageResource(R.id.id_share_image, R.drawable.video_no);
			play.setVisibility(View.VISIBLE);
			String shortName = file.getName().substring(0, file.getName().lastIndexOf("."));
			helper.setImageByUrl(R.id.id_share_image,AllConstanceData.VideoPath + "/" + shortName);
		}else{
			helper.setImageByUrl(R.id.id_share_image,item);
		}
		if (mSelectedImage.contains(file))
		{
			mSelect.setVisibility(View.VISIBLE);
			mSelect.setBackgroundResource(R.drawable.pics_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}
		mImageView.setColorFilter(null);
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mSelectedImage.contains(file))
				{
					mSelectedImage.remove(file);
					mSelect.setVisibility(View.INVISIBLE);
					mImageView.setColorFilter(null);
				} else
				{
					mSelectedImage.add(file);
					mSelect.setVisibility(View.VISIBLE);
					mSelect.setBackgroundResource(R.drawable.pics_selected);
					mImageView.setColorFilter(Color.parseColor("#77000000"));
				}
				if(mSelectInterface != null){
					// The receiver gets the live list, not a copy, so it sees every later toggle
					// as well.
					mSelectInterface.selectItem(mSelectedImage);
				}
			}
		});
		mImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(mSelectInterface != null){
					mSelectInterface.onLongClickItem(file);
				}
				// Returning true consumes the long press, so the tap listener does not also toggle
				// selection afterwards.
				return true;
			}
		});
		// The dark filter is cleared just above, so this final block is what leaves selected files
		// darkened; it has to stay last.
		if (mSelectedImage.contains(file))
		{
			mSelect.setBackgroundResource(R.drawable.pics_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}
	}
	
	/**
	 * Owner callbacks: selectItem after every toggle with the current selection, and
	 * onLongClickItem with the pressed file.
	 */
	public interface SelectInterface{
		public void selectItem(List<File> selectFiles);
		public void onLongClickItem(File file);
	}
	
	SelectInterface mSelectInterface = null;
	
	public void setSelectInterface(SelectInterface selectInterface ) {
		this.mSelectInterface = selectInterface;
	}
	
}
