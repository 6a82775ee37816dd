/*
 * Binds each search result to a grid cell by handing its thumbURL and the cell's ImageView to the
 * shared ImageLoader with one set of display options.
 */
package com.welvevia.kuaiqu.ui.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.dordenor.xiaodaomuyu.adapter.MyAbstractAdapter;
import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;
import com.welvevia.kuaiqu.data.DisplayImageOptions;
import com.welvevia.kuaiqu.data.ImageLoader;
import com.welvevia.kuaiqu.model.BaiduImageInfo;
import com.welvevia.kuaiqu.ui.R;

import java.util.List;

/**
 * Grid of image-search results: each cell loads the result's thumbnail (thumbURL) from the web.
 */
public class ShowBaiduImageAdapter extends MyAbstractAdapter<BaiduImageInfo> {
	/**
	 * Built once per adapter and reused for every cell: a placeholder drawable while loading, an
	 * error drawable on failure, and memory caching switched on.
	 */
	private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.pictures_no).showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true).build();

	public ShowBaiduImageAdapter(Context context, List<BaiduImageInfo> datas, int itemLayoutId) {
		super(context, datas, itemLayoutId);
	}

	@Override
	public void convert(ViewHolder helper, BaiduImageInfo item, int position) {
		ImageView imageView = helper.getView(R.id.baidu_image);
		ImageLoader.getInstance(mContext).loadImage(item.thumbURL, imageView, mOptions);
	}
}
