/*
 * Makes one TextView tab per adapter page, inside a horizontal LinearLayout that scrolls.
 * setViewPager installs a page listener that records the position and swipe fraction, redraws,
 * centres the selected tab and forwards every event to the one outer listener. onDraw paints an
 * underline that slides between the current tab and the next, plus optional dividers. Tabs are
 * rebuilt only by setViewPager and setIndicatorMode, so later adapter changes don't show until one
 * of them is called again.
 */
package com.syvolin.moutianshuiyinwang.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可横向滚动的标签栏，跟随 ViewPager 切换并在当前标签下画指示条
 */
public class TabPagerIndicator extends HorizontalScrollView {

	public enum IndicatorMode {
		MODE_WRAP_EXPAND_SAME
	}

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private ViewPager pager;
	private ViewPager.OnPageChangeListener pageListener;
	/**
	 * While swiping, this is the left of the two visible pages, and currentOffset is how far, from
	 * 0 to 1, the view has moved toward the next.
	 */
	private int currentPosition = 0;
	private float currentOffset = 0f;
	private int textColor = 0xFF666666;
	private boolean showDivider;
	/**
	 * 3 dp in pixels. At density 2.0 this is 6 px.
	 */
	private final int indicatorHeight;

	public TabPagerIndicator(Context context) {
		this(context, null);
	}

	public TabPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inner layout is stretched to at least the visible width, so a few tabs can fill the
		// bar.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// A ViewGroup skips onDraw by default. This turns it back on so the underline gets
		// painted.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		indicatorPaint.setColor(0xFFFE7C09);
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Storing the position and fraction on every scroll frame lets onDraw slide the
				// underline in step with the finger.
				currentPosition = position;
				currentOffset = positionOffset;
				invalidate();
				if (pageListener != null) {
					pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				currentOffset = 0f;
				View tab = tabsContainer.getChildAt(position);
				if (tab != null) {
					// The tab is centred. For example, with left 300, width 100 and view width
					// 400, it scrolls to 150, so the tab sits at 150 to 250 of 0 to 400.
					// smoothScrollTo clamps targets outside the scroll range.
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
				invalidate();
				if (pageListener != null) {
					pageListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (pageListener != null) {
					pageListener.onPageScrollStateChanged(state);
				}
			}
		});
		// The adapter must already be set on the pager, or no tabs are built.
		notifyDataSetChanged();
	}

	/**
	 * MODE_WRAP_EXPAND_SAME: 标签宽度相同，不足一屏时铺满，否则按内容宽度滚动
	 */
	public void setIndicatorMode(IndicatorMode mode, boolean showDivider) {
		this.showDivider = showDivider;
		notifyDataSetChanged();
	}

	public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Only one listener is kept; each call replaces the previous one.
		pageListener = listener;
	}

	public void setIndicatorColor(int color) {
		// The dividers share this paint, so they change colour too.
		indicatorPaint.setColor(color);
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		// The cast holds because every child is a TextView built by notifyDataSetChanged.
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(color);
		}
	}

	private void notifyDataSetChanged() {
		// Old tabs are cleared first, so repeated calls never duplicate them.
		tabsContainer.removeAllViews();
		if (pager == null || pager.getAdapter() == null) {
			return;
		}
		PagerAdapter adapter = pager.getAdapter();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			// This final copy gives each click listener its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setTextColor(textColor);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 shares any spare width equally among the tabs.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
		// This syncs with the pager so the underline starts under the page already shown.
		currentPosition = pager.getCurrentItem();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The tab is null when there are no tabs or the position has no tab, and then nothing is
		// drawn.
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (next != null && currentOffset > 0f) {
			// For example, tab 0 at 0 to 100, tab 1 at 100 to 250 and offset 0.4 give an underline
			// from 40 to 160.
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		int height = getHeight();
		// The bar runs across the bottom indicatorHeight pixels of the view.
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
		if (showDivider) {
			// Dividers sit only between tabs, which is count minus 1 of them, over the middle half
			// of the height. A height of 40 gives lines from 10 to 30.
			for (int i = 0; i < tabsContainer.getChildCount() - 1; i++) {
				View child = tabsContainer.getChildAt(i);
				canvas.drawLine(child.getRight(), height / 4, child.getRight(), height * 3 / 4, indicatorPaint);
			}
		}
	}
}
