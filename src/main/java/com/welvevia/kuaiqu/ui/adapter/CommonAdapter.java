/*
 * Binds a list of image files into a grid where an entry whose absolute path is "/capture" becomes
 * a camera tile and every other entry is a selectable picture. The MyAbstractAdapter base calls
 * convert once per row. convert loads the picture by path through the ViewHolder and installs a
 * click listener that toggles the path in mSelectedImage. That list is shared by all rows and
 * outlives view recycling, so re-rendered rows read their selection from it. Each toggle reports
 * the new selection count, and a camera tap reports itself, to the AdapterItemListener set by the
 * owner.
 */
package com.welvevia.kuaiqu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvevia.kuaiqu.ui.R;
import com.welvevia.kuaiqu.utils.ImageUtils;
import com.dordenor.xiaodaomuyu.adapter.MyAbstractAdapter;
import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommonAdapter extends MyAbstractAdapter<File>{
	public CommonAdapter(Context context, List<File> mDatas, int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
	}


	AdapterItemListener adapterItemListener;
	
	/**
	 * Callbacks for the screen hosting the grid: onCameraEnter fires when the capture tile is
	 * tapped, and onAdapterItemClick fires after each selection toggle with the number of paths
	 * now selected.
	 */
	public interface AdapterItemListener{

		public void onCameraEnter();

		public void onAdapterItemClick(int size);
	}

	public AdapterItemListener getAdapterItemListener() {
		return adapterItemListener;
	}

	public void setAdapterItemListener(AdapterItemListener adapterItemListener) {
		this.adapterItemListener = adapterItemListener;
	}

	/**
	 * Absolute paths of the selected pictures; a path appears at most once because the click
	 * handler adds it only after contains returned false.
	 */
	protected ArrayList<String> mSelectedImage = new ArrayList<String>();
	
	public ArrayList<String> getSelectArrayList(){
		return mSelectedImage;
	}
	
	/**
	 * Adopts the caller's list by reference, so later taps change that same list and rows bound
	 * afterwards show its paths as selected.
	 */
	public void setSelectArrayList(ArrayList<String> select){
		mSelectedImage = select;
	}
	
	
	@Override
	public void convert(final ViewHolder helper,final  File file,int position)
	{		
		// Recycled rows still hold the previous item's image, so the placeholder is set before the
		// real path loads.
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		final String item = file.getAbsolutePath();
		final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
		final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);
		final TextView mTextView = (TextView) helper.getView(R.id.take_photo_button);
		ImageUtils.setViewBackground(mContext,mImageView,R.drawable.pictures_no);
		// The "/capture" path marks the camera entry: it gets the capture icon, a visible caption
		// and no selection badge.
		if(item.equals("/capture")){
			helper.setImageResource(R.id.id_item_image, R.drawable.ic_capture);
			mImageView.setTag("capture");
			mSelect.setVisibility(View.INVISIBLE);
			mTextView.setVisibility(View.VISIBLE);
			mImageView.setColorFilter(null);
		}else{
			helper.setImageByUrl(R.id.id_item_image,item);
			// A recycled row may still show the badge, caption or dark filter of an earlier item,
			// so each is reset before this path's own state is applied.
			mSelect.setVisibility(View.INVISIBLE);
			mTextView.setVisibility(View.GONE);
			mImageView.setColorFilter(null);
			if (mSelectedImage.contains(item))
			{
				mSelect.setVisibility(View.VISIBLE);
				mSelect.setBackgroundResource(R.drawable.pics_selected);
				mImageView.setColorFilter(Color.parseColor("#77000000"));
			}
		}
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(item.equals("/capture")){
					mImageView.setColorFilter(Color.parseColor("#77000000"));
					// This call has no null check, so a listener must be set before the capture
					// tile can be tapped.
					adapterItemListener.onCameraEnter();
				}else{
					// Toggle example: with nothing selected, a tap adds the path, shows the badge
					// and dark filter, and reports a count of 1; a second tap removes it and
					// reports 0.
					if (mSelectedImage.contains(item))
					{
						mSelectedImage.remove(item);
						mSelect.setVisibility(View.INVISIBLE);
						mImageView.setColorFilter(null);
					} else
					{
						mSelectedImage.add(item);
						mSelect.setVisibility(View.VISIBLE);
						mSelect.setBackgroundResource(R.drawable.pics_selected);
						mImageView.setColorFilter(Color.parseColor("#77000000"));
					}
					if(adapterItemListener != null){
						adapterItemListener.onAdapterItemClick(mSelectedImage.size());
					}
				}
			}
		});
		if (mSelectedImage.contains(item))
		{
			mSelect.setBackgroundResource(R.drawable.pics_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}
	}
	
}
