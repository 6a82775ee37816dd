/*
 * Adapts a list of GoodsStick items to grid cells, each showing a cover image that
 * CoverImageManager loads asynchronously. Recycled cells keep their views in a KindViewHolder
 * stored as the view's tag. The image view's id is set to the cell position, so a late callback
 * only draws into the cell still showing that item.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvolin.goods.GoodsStick;
import com.syvolin.manager.CoverImageManager;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

public class StickGridViewContentAdapter extends BaseAdapter {  
	/**
	 * Passed unchanged as the requested size to loadBitmapZone.
	 */
	private int default_width = 0;
	private int default_height = 0;
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<GoodsStick> bsList;


	protected final CoverImageManager mExecutor = new CoverImageManager();


	public StickGridViewContentAdapter(Context context, ArrayList<GoodsStick> List) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		bsList = List;
	}

	public int getCount() {
		return bsList.size();
	}

	public ArrayList<GoodsStick> getBsList()
	{
		return bsList;
	}

	public Object getItem(int arg0) {
		return bsList.get(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final KindViewHolder holder;
		if (convertView == null) {
			holder = new KindViewHolder();
			convertView = mInflater.inflate(R.layout.classify_gridview_content_item, null);
			//convertView得到setTag传过来的数据
			holder.coverImageView = (ImageView) convertView.findViewById(R.id.bookcover);
			holder.coverLayout = convertView.findViewById(R.id.coverlayout);
			convertView.setTag(holder);
		} else {
			holder = (KindViewHolder) convertView.getTag();
		}


		// The id doubles as a position marker for loadThumb's callback. Clearing the drawable
		// keeps a recycled cell from showing the previous item's image while the new one loads.
		holder.coverImageView.setId(position);
		holder.coverImageView.setImageDrawable(null);

		if(bsList.get(position)!=null) {
			// The thumbnail url only gates the load; the image actually fetched is the item's img
			// url. Items without a thumbnail keep an empty image and the layout's current
			// visibility.
			if ((bsList.get(position).getThumbnail_url() != "" && bsList.get(position).getThumbnail_url() != null)) {

				holder.coverLayout.setVisibility(View.VISIBLE);
				loadThumb(mContext, bsList, position, holder.coverImageView);
			}
		}else{
			holder.coverLayout.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public void loadThumb(Context mContext, ArrayList<GoodsStick> bsList, int position, final ImageView img){
		mExecutor.loadBitmapZone(mContext, bsList.get(position).getImg_url(), new CoverImageManager.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap image, String url) {
				// 只在视图仍对应该位置时设置图片
				if(image != null){
					// A recycled cell now showing another position has a different id, so the
					// bitmap is dropped; a null image leaves the cell blank.
					if(img.getId()==position){
						 img.setImageBitmap(image);
					}
				}else{
					if(img.getId()==position){
					}
				}
			}
		},default_width,default_height);
	}

	public final class KindViewHolder {
		public ImageView coverImageView;
		public View coverLayout;
	}
}
