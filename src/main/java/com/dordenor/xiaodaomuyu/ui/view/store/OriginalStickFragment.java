/*
 * Shows a sticker store page: a horizontal strip of second-level classes above a scrolling column
 * of class sections, which always ends with a footer. Picking the first strip entry rebuilds the
 * common view. There, each child class of the festival class that has stickers gets a section,
 * first filled with blank placeholders and then, on a posted message, with the real stickers from
 * StickManager. Picking any other entry shows one section whose stickers are loaded on a worker
 * thread and handed back through mHandler, which applies them only if that section is still the
 * one shown. Every rebuild detaches the nested layouts first and re-attaches them at the end.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.syvolin.goods.GoodsClass;
import com.syvolin.goods.GoodsStick;
import com.syvolin.manager.StickManager;
import com.syvolin.moutianshuiyinwang.indicator.BaseFragment;
import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.HorizontalOriginalSecondClassAdapter;
import com.dordenor.xiaodaomuyu.ui.view.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;

public class OriginalStickFragment extends BaseFragment {
	private static final String ARG_POSITION = "position";
	private static final String ARG_PARENT_ID = "parent_id";

	private AllStickClassifyView allStickClassifyView ;
	private ScrollView scrollView ;

	private ClassifyFooterView classifyFooterView;
	protected int position;
	protected int parent_id;
	protected Context mContext;
	protected HorizontalListView mHorizontalListView ;
	/**
	 * 15 is the class whose children fill the horizontal strip (see initData); the festival id
	 * below is the one that makes clearAndAddView build sections.
	 */
	protected int common_class_id = 15;
	protected int common_child_festival_class_id = 16;
	
	/**
	 * Values for Message.arg1 that tell mHandler whether a message rebuilds the common view or
	 * carries the stickers for a single class.
	 */
	protected final int COMMON = 100;
	protected final int OTHER = 101;
	
	private LinearLayout stick_main_layout;
	
	
	protected ArrayList<GoodsClass> secondClassList;
	
	protected ArrayList<GoodsClass> thirdClassList;
	
	protected ArrayList<ClassifyContentView> classifyContentViewArrayList=new ArrayList<ClassifyContentView>();

	/**
	 * Keyed by class id. Each tap on a non-first strip entry puts a fresh view here, replacing any
	 * earlier one for the same id, and mHandler compares against it to drop stale results.
	 */
	protected HashMap<Integer, ClassifyContentView> otherClassifyContentViewHashMap = new HashMap<Integer, ClassifyContentView>();

	/**
	 * Points at the single-class section on screen and is reset to null by clearAndAddView, so a
	 * loader result that arrives after the user went back to the common view is ignored.
	 */
	private ClassifyContentView currentOtherContentView;

	/**
	 * mContext is set per instance here and replaced by the host activity in initView. Position
	 * and parent id travel in the arguments bundle.
	 */
	public static OriginalStickFragment newInstance(Context context,int position,int _parent_id) {
		OriginalStickFragment f = new OriginalStickFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putInt(ARG_PARENT_ID, _parent_id);
		f.setArguments(b);
		f.mContext=context;
		return f;
	}
	

	@Override
	protected void initData() {
		// The strip list must be loaded before initHorizontalOrigin builds its adapter; its first
		// element stands for the common view (see the click handler).
		secondClassList=StickManager.Instance(mContext).getChildStickClassList(common_class_id);
		initHorizontalOrigin(mContext);
		clearAndAddView(common_child_festival_class_id);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.original_stick_fragment;
	}

	@Override
	protected void initView() {
		position = getArguments().getInt(ARG_POSITION);
		mContext = getActivity();
		mHorizontalListView = (HorizontalListView)mView.findViewById(R.id.second_class_list_view);
		stick_main_layout = (LinearLayout) mView.findViewById(R.id.stick_main_layout) ;
		
		allStickClassifyView = new AllStickClassifyView(mContext);
		
		scrollView = new ScrollView(mContext);
		scrollView.setBackgroundColor(Color.TRANSPARENT) ;
		
		classifyFooterView = new ClassifyFooterView(mContext);
		
	}
	
	public void initHorizontalOrigin(Context context)
	{
		if(secondClassList!=null&&mHorizontalListView!=null)
		{
			HorizontalOriginalSecondClassAdapter mHorizontalListViewAdapter = new HorizontalOriginalSecondClassAdapter(context,secondClassList);
			mHorizontalListView.setAdapter(mHorizontalListViewAdapter);
			mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	                	// Index 0 switches back to the common view; any other index shows that
	                	// class alone. For example, index 3 builds a section titled with element
	                	// 3's name and loads stickers for its id.
	                	if(position>0)
	                	{
	                		clearAndAddOtherView(secondClassList.get(position).getName(),secondClassList.get(position).getId());
	                	}else 
	                	{
	                		clearAndAddView(common_child_festival_class_id);
						}
	                }
	            });
		}
	}
	
	/**
	 * Detaches each level from its parent so removeAddAllViewEnd can re-add the same instances.
	 * Android refuses to add a view that still has a parent, so every rebuild must call this
	 * first.
	 */
	private void removeAddAllViewBegin()
	{
		allStickClassifyView.removeAllViews() ;
		scrollView.removeAllViews();
		stick_main_layout.removeAllViews() ;	
	}
	/**
	 * Appends the footer last, then nests the classify view in the scroll view and the scroll view
	 * in the page layout at full width and wrapped height.
	 */
	private void removeAddAllViewEnd()
	{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		allStickClassifyView.addSubLayoutView(classifyFooterView);
		scrollView.addView(allStickClassifyView) ;
		stick_main_layout.addView(scrollView,p) ;
	}
	public void clearAndAddView(int common_child_class_id)
	{
		// Leaving the single-class view: nulling this makes mHandler drop any pending OTHER
		// result.
		currentOtherContentView = null;
		removeAddAllViewBegin();
		// Only the festival id builds sections; any other id leaves just the footer.
		if(common_child_class_id==common_child_festival_class_id)
		{
			thirdClassList = StickManager.Instance(mContext).getChildStickClassList(common_child_festival_class_id) ;
			classifyContentViewArrayList.clear();
			for(int i=0;i<thirdClassList.size();i++)
			{
				int class_id = thirdClassList.get(i).getId();
				String class_name = thirdClassList.get(i).getName();
				// Classes with a count of zero or less get no section.
				if(thirdClassList.get(i).getNumber()>0)
				{
					ClassifyContentView contentView = new ClassifyContentView(mContext, thirdClassList.get(i).getName(),
							"更多", class_id);

					contentView.setButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (moreButtonClickListener != null) {
								moreButtonClickListener.onClickMoreButton(class_id,class_name);
							}
						}
					});

					//只更新label名称
					contentView.updateView();

					// Blank placeholder items, at most six, hold the grid's size until
					// updateStickView swaps in the real stickers.
					contentView.addListView(initTempList(thirdClassList.get(i).getNumber()));
					contentView.getGridView().setOnItemClickListener(
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int position,
										long arg3) {
									StickGridViewContentAdapter kindAdapter = (StickGridViewContentAdapter) contentView.getGridView()
											.getAdapter();
									if (kindAdapter != null) {
										// 判断是否选中对应的模板大图
										if (gridViewOnItemClickListener != null){
											gridViewOnItemClickListener.onClickGridView(kindAdapter.getBsList().get(position));
										}
									}
								}
							}
					);
					classifyContentViewArrayList.add(contentView);
					allStickClassifyView.addSubLayoutView(contentView);
				}
			}
			// Posted instead of called directly, so the real stickers are loaded on a later pass
			// of the handler's looper, after this placeholder layout is attached.
			initCommonBeforeSticks();
		}

		removeAddAllViewEnd();
	}
	
	private void initCommonBeforeSticks()
	{
		Message message = new Message();
		message.arg1 = COMMON;																							
		mHandler.sendMessage(message) ;
	}
	/**
	 * Returns min(number, 6) empty GoodsStick objects; 9 gives six, and zero or a negative number
	 * gives an empty list.
	 */
	public ArrayList<GoodsStick> initTempList(int number)
	{
		if(number>6)
		{
			number = 6;
		}
		ArrayList<GoodsStick> tempList = new ArrayList<GoodsStick>();
		for(int k=0;k<number;k++)
		{
			GoodsStick stick = new GoodsStick();
			tempList.add(stick);
		}

		return tempList;
	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1 == COMMON)
			{
				updateStickView();

			}else if(msg.arg1 == OTHER)
			{
				// msg.what holds the class id, and a result is applied only when the map's view
				// for that id is the one on screen. If the user taps class 20 and then 21 before
				// 20 finishes loading, the map's view for 20 no longer matches the current view,
				// so 20's list is discarded.
				if(currentOtherContentView != null && otherClassifyContentViewHashMap.get(msg.what) == currentOtherContentView)
				{
					ArrayList<GoodsStick> list = (ArrayList<GoodsStick>)msg.obj ;
					updateAndAddOtherView(list,msg.what);
				}
			}
		}
	};
	public void updateStickView(){
		removeAddAllViewBegin();
		// Each section built in clearAndAddView that matches a class by id with a positive count
		// is re-added and filled with StickManager's common detail stickers. Sections without a
		// match are re-added unchanged, so the order is kept. This relies on thirdClassList having
		// been set by clearAndAddView.
		for(int j=0;j<classifyContentViewArrayList.size();j++)
		{
			boolean tag = false;
			for(int i=0;i<thirdClassList.size();i++)
			{
				if(thirdClassList.get(i).getNumber()>0&&classifyContentViewArrayList.get(j).getContentTag()==thirdClassList.get(i).getId())
				{
					ClassifyContentView contentView = classifyContentViewArrayList.get(j);
					allStickClassifyView.addSubLayoutView(contentView);
					contentView.addListView(StickManager.Instance(mContext).getCommonDetailClassStick(thirdClassList.get(i).getId()));
					tag = true;
				}
			}
			if(!tag)
			{
				ClassifyContentView contentView = classifyContentViewArrayList.get(j);
				allStickClassifyView.addSubLayoutView(contentView);
			}
		}

		removeAddAllViewEnd();
	}
	
	
	public void clearAndAddOtherView(String name,int class_id)
	{
		removeAddAllViewBegin() ;
		
			ClassifyContentView contentView = new ClassifyContentView(mContext, name, "", class_id);		
			contentView.updateView() ;
			allStickClassifyView.addSubLayoutView(contentView) ;
			// Stored before the loader starts so mHandler can match the result to this view.
			otherClassifyContentViewHashMap.put(class_id, contentView) ;
			currentOtherContentView = contentView ;
			
			// The section is shown empty for now; its stickers arrive later through an OTHER
			// message.
			initCommonClassContentView(OTHER,class_id) ;		
			removeAddAllViewEnd() ;
	}
	
	
	/**
	 * Rebuilds the page around the stored section for class_id, fills it with the loaded list and
	 * routes grid taps to the shared listener. mHandler calls this only after checking that the
	 * view is still current, so the map lookup yields a view.
	 */
	public void updateAndAddOtherView(ArrayList<GoodsStick> list,int class_id)
	{
		removeAddAllViewBegin() ;
		ClassifyContentView contentView = otherClassifyContentViewHashMap.get(class_id) ;
			allStickClassifyView.addSubLayoutView(contentView) ;
			contentView.addListView(list) ;
			contentView.getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
		        @Override
		        public void onItemClick(AdapterView<?> arg0, View arg1,
		                int position, long arg3) {
		        	StickGridViewContentAdapter kindAdapter = (StickGridViewContentAdapter)contentView.getGridView().getAdapter();
		            
		            if(kindAdapter != null)
		            {
		            	//判断是否选中对应的模板大图
		            	if(gridViewOnItemClickListener != null){
		            		gridViewOnItemClickListener.onClickGridView(kindAdapter.getBsList().get(position));
		            	}
		            }
		        }
		    });
			
			removeAddAllViewEnd();
		
	}
	private void initCommonClassContentView(final int tag,final int tagClass)
	{
		// StickManager is queried off the main thread. The list travels in msg.obj with the class
		// id in what, and mHandler applies it on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message() ;
				message.what = tagClass ;
				message.arg1 = tag ;
				message.obj =  StickManager.Instance(mContext).getSticksListFromClassId(tagClass) ;
				mHandler.sendMessage(message) ;
			}
		}).start() ;
	}
	
}
