/*
 * Shows a static-template store page: a scrolling column with one section for each child class of
 * class 52, followed by a footer. clearAndAddView builds the empty sections and posts a message;
 * mHandler then runs updateStaticView, which fills each section whose class has templates from
 * TemplateManager and makes this fragment the adapter's edit-button listener. Tapping a template
 * stores its path as the default model and passes the template and its cover bitmap to the grid
 * listener. The edit button opens CustomizeMainActivity, and the bitmap path it returns is
 * forwarded to activityResultInterface.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.syvolin.goods.GoodsClass;
import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.manager.TemplateManager;
import com.syvolin.moutianshuiyinwang.indicator.BaseFragment;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.template.CustomizeMainActivity;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *素材页面
 *
 */
public class OriginalTemplateFragment extends BaseFragment implements TemplateGridViewContentAdapter.MyItemEditButtonClickListener {
	private static final String ARG_POSITION = "position";
	private static final String ARG_PARENT_ID = "parent_id";

	private AllStickClassifyView allStickClassifyView ;
	private ScrollView scrollView ;

	private ClassifyTemplateFooterView classifyFooterView;
	protected int position;
	protected int parent_id;
	protected Context mContext;

	/**
	 * The class whose children become this page's sections; clearAndAddView builds nothing for any
	 * other id.
	 */
	protected int common_child_festival_class_id = 52;

	protected final int FERSTEVIAL = 100;

	private LinearLayout static_template_layout;


	protected ArrayList<GoodsClass> secondClassList;

	protected ArrayList<TemplateContentView> classifyContentViewArrayList=new ArrayList<TemplateContentView>();

	protected HashMap<Integer, ClassifyContentView> otherClassifyContentViewHashMap = new HashMap<Integer, ClassifyContentView>();

	/**
	 * mContext is set per instance here and replaced by the host activity in initView.
	 */
	public static OriginalTemplateFragment newInstance(Context context, int position, int _parent_id) {
		OriginalTemplateFragment f = new OriginalTemplateFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_PARENT_ID, _parent_id);
		f.setArguments(b);
		f.mContext=context;
		return f;
	}


	@Override
	protected void initData() {
		clearAndAddView(common_child_festival_class_id);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.original_static_template_fragment;
	}

	@Override
	protected void initView() {
		position = getArguments().getInt(ARG_POSITION);
		mContext = getActivity();
		static_template_layout = (LinearLayout) mView.findViewById(R.id.static_template_main_layout) ;

		allStickClassifyView = new AllStickClassifyView(mContext);

		scrollView = new ScrollView(mContext);
		scrollView.setBackgroundColor(Color.TRANSPARENT) ;


		classifyFooterView = new ClassifyTemplateFooterView(mContext);

	}


	/**
	 * Detaches each nesting level so removeAddAllViewEnd can re-add the same instances; a view
	 * that still has a parent cannot be added again.
	 */
	private void removeAddAllViewBegin()
	{
		allStickClassifyView.removeAllViews() ;
		scrollView.removeAllViews();
		static_template_layout.removeAllViews() ;
	}
	/**
	 * The footer goes last. Unlike the sticker page, the scroll view also fills the layout's full
	 * height.
	 */
	private void removeAddAllViewEnd()
	{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		allStickClassifyView.addSubLayoutView(classifyFooterView);
		scrollView.addView(allStickClassifyView) ;
		static_template_layout.addView(scrollView,p) ;
	}
	public void clearAndAddView(int common_child_class_id)
	{
		removeAddAllViewBegin();
		if(common_child_class_id==common_child_festival_class_id) {
			secondClassList=TemplateManager.Instance(mContext).getChildTemplateClassList(common_child_class_id);
			classifyContentViewArrayList.clear();
			for (int i = 0; i < secondClassList.size(); i++) {
				final int class_id = secondClassList.get(i).getId();
				final String class_name = secondClassList.get(i).getName();
				// Unlike the sticker page, every child class gets a section, even one with a count
				// of zero; such sections stay empty after updateStaticView.
				TemplateContentView contentView = new TemplateContentView(mContext, secondClassList.get(i).getName(),
						"更多", class_id);

				contentView.setButtonClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (moreButtonClickListener != null) {
							moreButtonClickListener.onClickMoreButton(class_id, class_name);
						}
					}
				});
				//只更新label名称
				contentView.updateView();

				contentView.getGridView().setOnItemClickListener(
						new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View view, int position,
													long arg3) {
								TemplateGridViewContentAdapter kindAdapter = (TemplateGridViewContentAdapter) contentView.getGridView()
										.getAdapter();
								if (kindAdapter != null) {
									// 判断是否选中对应的模板大图
									if (gridViewOnItemClickListener != null){
										// The cover comes from the tapped cell's view holder. An
										// empty or non-bitmap drawable sends null as the bitmap.
										ImageView img = ((TemplateGridViewContentAdapter.KindViewHolder)view.getTag()).coverImageView;
										// The path is stored as the default model before the
										// listener runs.
										MyConfig.setDefaultCurrentModel(mContext,((GoodsStaticTemplate) kindAdapter.getBsList().get(position)).getStaticTemplateAbsolutePath());
										gridViewOnItemClickListener.onClickTemplateGridView((GoodsStaticTemplate) kindAdapter.getBsList().get(position),img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)img.getDrawable()).getBitmap() : null);
									}
								}
							}
						}
				);
				classifyContentViewArrayList.add(contentView);
				allStickClassifyView.addSubLayoutView(contentView);
			}
		}

		removeAddAllViewEnd();

		// Posted even when no section was built, so updateStaticView always runs afterwards on the
		// handler's thread.
		initCommonBeforeTemplate();
	}

	private void initCommonBeforeTemplate()
	{
		Message message = new Message() ;
		message.arg1 = FERSTEVIAL ;
		mHandler.sendMessage(message) ;
	}

	/**
	 * Returns min(number, 4) empty templates; 7 gives four, and zero or less gives none.
	 */
	public ArrayList<GoodsStaticTemplate> initTempList(int number)
	{
		if(number>4)
		{
			number = 4;
		}
		ArrayList<GoodsStaticTemplate> tempList = new ArrayList<GoodsStaticTemplate>();
		for(int k=0;k<number;k++)
		{
			GoodsStaticTemplate stick = new GoodsStaticTemplate();
			tempList.add(stick);
		}

		return tempList;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1 == FERSTEVIAL)
			{
				updateStaticView();

			}
		}
	};
	public void updateStaticView(){
		removeAddAllViewBegin();
		for(int j=0;j<classifyContentViewArrayList.size();j++)
		{
			boolean tag = false;
			for(int i=0;i<secondClassList.size();i++)
			{
				// A section whose class has a positive count and a matching id gets
				// TemplateManager's templates. Its adapter is then read back from the grid and
				// given this fragment as edit listener. All other sections are re-added empty, in
				// their original order.
				if(secondClassList.get(i).getNumber()>0&&classifyContentViewArrayList.get(j).getContentTag()==secondClassList.get(i).getId())
				{
					TemplateContentView contentView = classifyContentViewArrayList.get(j);
					allStickClassifyView.addSubLayoutView(contentView);
					contentView.addListView(TemplateManager.Instance(mContext).getCommonDetailClassStaticTemplate(secondClassList.get(i).getId()));
					TemplateGridViewContentAdapter kindAdapter = (TemplateGridViewContentAdapter) contentView.getGridView()
							.getAdapter();
					kindAdapter.setMyItemEditButtonClickListener(this);
					tag = true;
				}
			}
			if(!tag)
			{
				TemplateContentView contentView = classifyContentViewArrayList.get(j);
				allStickClassifyView.addSubLayoutView(contentView);
			}
		}

		removeAddAllViewEnd();

	}

	@Override
	public void clickEditButton(String jsonPath) {
		// Request code BACK_FROM_CUSTOMIZE ties the result to onActivityResult below.
		Intent intent = new Intent(mContext, CustomizeMainActivity.class);
		intent.putExtra("ACTIVITY_TAG", "TEMPLATE");
		intent.putExtra("TEMPLATE_PATH",jsonPath);
		startActivityForResult(intent,BACK_FROM_CUSTOMIZE);
	}

	public static final int BACK_FROM_CUSTOMIZE = 1;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result with data and a non-null bitmapPath extra is forwarded;
		// cancelled results and other request codes are ignored.
		if (data != null && resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case BACK_FROM_CUSTOMIZE:
					String path = data.getStringExtra("bitmapPath");
					if(path!=null){
						if(activityResultInterface!=null){
							activityResultInterface.onActivityBack(path);
						}
					}

					break;
				default:
					break;
			}
		}

	}

	/**
	 * Null until setActivityResultInterface is called; results that arrive before then are
	 * dropped.
	 */
	ActivityResultInterface activityResultInterface = null;
	public void setActivityResultInterface(ActivityResultInterface i){
		activityResultInterface = i;
	}

}
