/*
 * Shows one template category as a page. Like the sticker page, it loads the category's templates
 * on a worker thread and hands the list to mHandler in a Message. It then installs a
 * TemplateGridViewContentAdapter whose edit button calls back into this fragment. Tapping a cell
 * stores the template's path through MyConfig.setDefaultCurrentModel, then passes the template and
 * its cover bitmap to gridViewOnItemClickListener. The edit button opens CustomizeMainActivity for
 * the template's path. When that activity returns RESULT_OK with a "bitmapPath" extra, the path
 * goes on to the interface set by setActivityResultInterface.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.manager.TemplateManager;
import com.syvolin.moutianshuiyinwang.indicator.BaseFragment;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.template.CustomizeMainActivity;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.util.ArrayList;

/**
 * 一个模板分类的标签页：从服务器加载该分类的模板到网格，已下载的模板可编辑
 */
public class NavigatorTemplateFragment extends BaseFragment implements TemplateGridViewContentAdapter.MyItemEditButtonClickListener {
	private static final String ARG_POSITION = "position";
	private static final String ARG_CLASS_ID = "class_id";
	/**
	 * This is the request code for CustomizeMainActivity; onActivityResult reacts only to results
	 * that carry it.
	 */
	public static final int BACK_FROM_CUSTOMIZE = 1;
	protected Context mContext;
	private GridView gridView;
	/**
	 * This receives the edited picture's path; while it is null, results from the editor are
	 * dropped.
	 */
	private ActivityResultInterface activityResultInterface = null;

	public static NavigatorTemplateFragment newInstance(Context context, int position, int classId) {
		NavigatorTemplateFragment f = new NavigatorTemplateFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_CLASS_ID, classId);
		f.setArguments(b);
		f.mContext = context;
		return f;
	}

	public void setActivityResultInterface(ActivityResultInterface i) {
		activityResultInterface = i;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.navigator_fragment;
	}

	@Override
	protected void initView() {
		// The context given to newInstance is replaced here by the hosting activity.
		mContext = getActivity();
		gridView = (GridView) mView.findViewById(R.id.navigator_grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TemplateGridViewContentAdapter adapter = (TemplateGridViewContentAdapter) gridView.getAdapter();
				if (adapter != null && gridViewOnItemClickListener != null) {
					GoodsStaticTemplate template = adapter.getBsList().get(position);
					// The cover is read from the tapped cell's view holder, so it is whatever
					// image has loaded so far.
					Drawable drawable = ((TemplateGridViewContentAdapter.KindViewHolder) view.getTag()).coverImageView.getDrawable();
					// A drawable that is null, because the preview has not arrived, or that is not
					// a BitmapDrawable gives the listener a null bitmap.
					Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
					// The path is stored before the listener runs, so it is already updated when
					// the listener is notified.
					MyConfig.setDefaultCurrentModel(mContext, template.getStaticTemplateAbsolutePath());
					gridViewOnItemClickListener.onClickTemplateGridView(template, bitmap);
				}
			}
		});
	}

	@Override
	protected void initData() {
		updateGrid();
	}

	/**
	 * 重新加载本分类的模板；页面尚未创建时由 initData 加载
	 */
	public void updateGrid() {
		if (gridView == null) {
			return;
		}
		// As on the sticker page, the id comes from the arguments and is captured as final for the
		// worker thread.
		final int tagClass = getArguments().getInt(ARG_CLASS_ID);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				// This runs off the main thread; only mHandler touches the grid.
				message.obj = TemplateManager.Instance(mContext).getStaticTemplateListFromClassId(tagClass);
				mHandler.sendMessage(message);
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			ArrayList<GoodsStaticTemplate> list = (ArrayList<GoodsStaticTemplate>) msg.obj;
			if (list != null && gridView != null) {
				TemplateGridViewContentAdapter adapter = new TemplateGridViewContentAdapter(mContext, list);
				// Only the edit listener is set, so edit clicks reach clickEditButton here. With
				// no download listener, the adapter shows download buttons as invisible.
				adapter.setMyItemEditButtonClickListener(NavigatorTemplateFragment.this);
				gridView.setAdapter(adapter);
			}
		}
	};

	@Override
	public void clickEditButton(String jsonPath) {
		Intent intent = new Intent(mContext, CustomizeMainActivity.class);
		intent.putExtra("ACTIVITY_TAG", "TEMPLATE");
		// Passes the template's absolute path to CustomizeMainActivity.
		intent.putExtra("TEMPLATE_PATH", jsonPath);
		// Starting the activity through the fragment, not the activity, delivers its result to
		// this fragment's onActivityResult.
		startActivityForResult(intent, BACK_FROM_CUSTOMIZE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing Intent, a cancelled editor or another request code ends here without effect.
		if (data != null && resultCode == Activity.RESULT_OK && requestCode == BACK_FROM_CUSTOMIZE) {
			String path = data.getStringExtra("bitmapPath");
			// A missing bitmapPath extra, or no registered interface, drops the result.
			if (path != null && activityResultInterface != null) {
				activityResultInterface.onActivityBack(path);
			}
		}
	}
}
