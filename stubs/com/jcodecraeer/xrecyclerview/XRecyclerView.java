// Stand-in for the XRecyclerView library: a RecyclerView that puts a pull-to-refresh row and the
// added header views before the adapter's items and a load-more row after them, and tells its
// LoadingListener when the list is pulled down at the top or scrolled to the end.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class XRecyclerView extends RecyclerView {
    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_REFRESH = -10001;
    private static final int TYPE_FOOTER = -10002;
    private static final int TYPE_HEADER = -20000;

    private final ArrayList<View> headers = new ArrayList<>();
    private LinearLayout refreshRow;
    private TextView refreshText;
    private TextView footer;
    private LoadingListener loadingListener;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean noMore;
    private float lastY = -1;
    private int pulled;

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshRow = new LinearLayout(context);
        refreshRow.setGravity(Gravity.CENTER);
        refreshRow.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        refreshText = new TextView(context);
        refreshRow.addView(refreshText);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        setRowHeight(refreshRow, 0);
        setRowHeight(footer, 0);
    }

    /** The style of the refresh spinner; this stand-in has one plain spinner for every style. */
    public void setRefreshProgressStyle(int style) {
    }

    /** The style of the load-more spinner; this stand-in has one plain spinner for every style. */
    public void setLoadingMoreProgressStyle(int style) {
    }

    public void addHeaderView(View view) {
        headers.add(view);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /** Ends the refresh that a pull started. */
    public void refreshComplete() {
        refreshing = false;
        setRowHeight(refreshRow, 0);
    }

    /** Ends the load-more that reaching the end started. */
    public void loadMoreComplete() {
        loadingMore = false;
        updateFooter();
    }

    /** With true, reaching the end shows "no more" and asks for nothing; false allows loading again. */
    public void setIsnomore(boolean noMore) {
        this.noMore = noMore;
        loadingMore = false;
        updateFooter();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter == null ? null : new WrapAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getRawY();
            pulled = 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            if (lastY < 0) {
                lastY = ev.getRawY();
            }
            float dy = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            if (loadingListener != null && !refreshing && (pulled > 0 || dy > 0 && atTop())) {
                pulled = Math.max(0, pulled + (int) (dy / 2));
                refreshText.setText(pulled >= threshold() ? "释放立即刷新" : "下拉刷新");
                setRowHeight(refreshRow, pulled);
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastY = -1;
            if (pulled > 0) {
                boolean refresh = pulled >= threshold() && action == MotionEvent.ACTION_UP;
                pulled = 0;
                if (refresh) {
                    refreshing = true;
                    refreshText.setText("正在刷新...");
                    setRowHeight(refreshRow, threshold());
                    loadingListener.onRefresh();
                } else {
                    setRowHeight(refreshRow, 0);
                }
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || loadingListener == null || refreshing || loadingMore || noMore
                || !(getLayoutManager() instanceof LinearLayoutManager) || getAdapter() == null) {
            return;
        }
        // The load-more row itself has no height until it shows, so the row before it counts.
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        if (last >= getAdapter().getItemCount() - 2) {
            loadingMore = true;
            updateFooter();
            loadingListener.onLoadMore();
        }
    }

    /** True when the refresh row, the first row, sits at the top edge of the list. */
    private boolean atTop() {
        View first = getChildAt(0);
        return first == null || getChildLayoutPosition(first) == 0 && first.getTop() >= 0;
    }

    private int threshold() {
        return (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void updateFooter() {
        footer.setText(noMore ? "没有更多了" : "正在加载...");
        setRowHeight(footer, noMore || loadingMore ? threshold() : 0);
    }

    private static void setRowHeight(View row, int height) {
        // The params of a row in the list also hold its ViewHolder, so they are changed, not replaced.
        ViewGroup.LayoutParams params = row.getLayoutParams();
        if (params == null) {
            params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        row.setLayoutParams(params);
    }

    private static class RowHolder extends ViewHolder {
        RowHolder(View view) {
            super(view);
        }
    }

    /** The given adapter's items after the refresh row and the headers, then the load-more row. */
    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter inner;

        WrapAdapter(Adapter adapter) {
            inner = adapter;
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int start, int count) {
                    notifyItemRangeChanged(start + offset(), count);
                }

                @Override
                public void onItemRangeInserted(int start, int count) {
                    notifyItemRangeInserted(start + offset(), count);
                }

                @Override
                public void onItemRangeRemoved(int start, int count) {
                    notifyItemRangeRemoved(start + offset(), count);
                }

                @Override
                public void onItemRangeMoved(int from, int to, int count) {
                    notifyDataSetChanged();
                }
            });
        }

        private int offset() {
            return 1 + headers.size();
        }

        @Override
        public int getItemCount() {
            return offset() + inner.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH;
            }
            if (position < offset()) {
                return TYPE_HEADER - position;
            }
            if (position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            return inner.getItemViewType(position - offset());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row;
            if (viewType == TYPE_REFRESH) {
                row = refreshRow;
            } else if (viewType == TYPE_FOOTER) {
                row = footer;
            } else if (viewType <= TYPE_HEADER - 1 && viewType > TYPE_HEADER - offset()) {
                row = headers.get(TYPE_HEADER - viewType - 1);
            } else {
                return inner.onCreateViewHolder(parent, viewType);
            }
            if (row.getParent() instanceof ViewGroup) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
            return new RowHolder(row);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (!(holder instanceof RowHolder)) {
                inner.onBindViewHolder(holder, position - offset());
            }
        }
    }
}
