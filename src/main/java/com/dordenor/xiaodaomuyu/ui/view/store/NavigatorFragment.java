/*
 * Shows one sticker category as a page. The class id travels in the fragment arguments, and
 * initView wires the grid's click handler. initData, or a later updateGrid call, fetches that
 * category's stickers on a worker thread. The list comes back through mHandler, which runs on the
 * looper of the thread that created the fragment and installs a new StickGridViewContentAdapter. A
 * tap then hands the tapped GoodsStick to gridViewOnItemClickListener.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syvolin.goods.GoodsStick;
import com.syvolin.manager.StickManager;
import com.syvolin.moutianshuiyinwang.indicator.BaseFragment;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

/**
 * 一个贴纸分类的标签页：从服务器加载该分类的贴纸到网格
 */
public class NavigatorFragment extends BaseFragment {
	private static final String ARG_POSITION = "position";
	private static final String ARG_CLASS_ID = "class_id";
	protected Context mContext;
	private GridView gridView;
	private int classId;

	public static NavigatorFragment newInstance(Context context, int position, int classId) {
		NavigatorFragment f = new NavigatorFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_CLASS_ID, classId);
		f.setArguments(b);
		// This context is only provisional; initView replaces it with the hosting activity.
		f.mContext = context;
		return f;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.navigator_fragment;
	}

	@Override
	protected void initView() {
		// The id is read from the arguments Bundle, so it is still there when the system recreates
		// the fragment.
		classId = getArguments().getInt(ARG_CLASS_ID);
		mContext = getActivity();
		gridView = (GridView) mView.findViewById(R.id.navigator_grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StickGridViewContentAdapter adapter = (StickGridViewContentAdapter) gridView.getAdapter();
				// The adapter stays null until the first load finishes, and the position indexes
				// the same list the adapter shows.
				if (adapter != null && gridViewOnItemClickListener != null) {
					gridViewOnItemClickListener.onClickGridView(adapter.getBsList().get(position));
				}
			}
		});
	}

	@Override
	protected void initData() {
		updateGrid();
	}

	/**
	 * 重新加载本分类的贴纸；页面尚未创建时由 initData 加载
	 */
	public void updateGrid() {
		if (gridView == null) {
			return;
		}
		// The id is read from the arguments again, not from the classId field, and is captured as
		// final so the worker thread can use it.
		final int tagClass = getArguments().getInt(ARG_CLASS_ID);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The list travels in Message.obj because only the handler's thread may touch the
				// grid.
				Message message = new Message();
				message.obj = StickManager.Instance(mContext).getSticksListFromClassId(tagClass);
				mHandler.sendMessage(message);
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			ArrayList<GoodsStick> list = (ArrayList<GoodsStick>) msg.obj;
			// A null list keeps the previous adapter. gridView is checked again because the
			// message arrives some time after the request.
			if (list != null && gridView != null) {
				gridView.setAdapter(new StickGridViewContentAdapter(mContext, list));
			}
		}
	};
}
