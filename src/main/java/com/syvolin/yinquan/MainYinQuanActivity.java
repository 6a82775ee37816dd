/*
 * Shows a list of documents in an XRecyclerView that supports pull-to-refresh and load-more, and
 * opens DocumentDetailActivity when a row is tapped or long-pressed. Each fetch from
 * DocumentFactory runs on its own thread and reports back through mHandler, which updates the
 * views on the main thread. The first load replaces the listData reference from the worker thread,
 * and its END message rebuilds the adapter over the new list. A refresh clears and refills
 * listData with page "1". Load-more appends the next batch, and the times counter makes the third
 * and later load-more calls flag the list as having no more items.
 */
package com.syvolin.yinquan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.mingle.widget.LoadingView;
import com.syvolin.adapter.MyAdapter;
import com.syvolin.model.Document;
import com.syvolin.model.DocumentFactory;

import java.util.ArrayList;

public class MainYinQuanActivity extends Activity implements MyAdapter.MyItemClickListener, MyAdapter.MyItemLongClickListener {
    private XRecyclerView mRecyclerView;//文章列表
    private Button returnBackButton;//返回按钮

    /**
     * Shared list behind the adapter; loadFirstDocuments reassigns it from a worker thread, while
     * the LOAD_MORE and FRESH_END messages change it in place on the main thread.
     */
    private ArrayList<Document> listData = new ArrayList<Document>();
    private MyAdapter mAdapter;

    private LoadingView loadingView;

    private static final int FIRST_GET_DOCUMENT_BEGIN = 0;//开始获取文章
    private static final int FIRST_GET_DOCUMENT_END = 1;
    private static final int LOAD_MORE = 2;
    private static final int FRESH_END = 3;

    private static final int LIST_ROWS = 5;//一次获取5行数据

    /**
     * Counts load-more calls since the last refresh; onRefresh puts it back to 0.
     */
    private int times = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_yin_quan);

        returnBackButton = (Button)findViewById(R.id.return_yinquan);
        mRecyclerView = (XRecyclerView)findViewById(R.id.document_list);
        loadingView = (LoadingView)findViewById(R.id.loadView);
        returnBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainYinQuanActivity.this.finish();
            }
        });

        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        //设置布局管理器
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setRefreshProgressStyle(22);
        mRecyclerView.setLoadingMoreProgressStyle(7);
        View header = LayoutInflater.from(this).inflate(R.layout.recycleview_header, (ViewGroup)findViewById(android.R.id.content), false);
        mRecyclerView.addHeaderView(header);

        mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            public void onRefresh() {
                // Resetting the counter and the no-more flag lets load-more fetch again after a
                // refresh.
                times = 0;
                mRecyclerView.setIsnomore(false);
                loadFreshDocuments();
            }

            public void onLoadMore() {
                // The first two load-more calls only fetch while leftDocumentCount() is above 0.
                // From the third call on, the list is also marked as having no more items after
                // 1000 ms.
                if (times < 2) {
                    if(DocumentFactory.leftDocumentCount() > 0){
                        loadMoreDocuments();
                    }else{
                        // Nothing is left to fetch, so no LOAD_MORE message will arrive to stop
                        // the footer spinner; it is stopped here instead.
                        mRecyclerView.loadMoreComplete();
                    }
                } else {
                    if(DocumentFactory.leftDocumentCount() > 0){
                        loadMoreDocuments();
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mRecyclerView.setIsnomore(true);
                            mAdapter.notifyDataSetChanged();
                        }
                    },1000);

                }
                // Incremented after the branch, so the third call sees times == 2 and takes the
                // else path.
                times++;
            }
        });

        loadFirstDocuments();

    }

    /**
     * Builds a new adapter over the current listData each time; this picks up the list object
     * assigned by the first load, and isFinish also ends the refresh indicator.
     */
    private void updateRecyclerView(boolean isFinish){
        mAdapter = new MyAdapter(listData);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);

        //设置Adapter
        mRecyclerView.setAdapter(mAdapter);
        if(isFinish) {
            mRecyclerView.refreshComplete();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        startDocumentDetailActivity(position);
    }

    private void startDocumentDetailActivity(int position){
        // Maps the clicked position to a listData index: position 2 gives index 0 and position 6
        // gives index 4.
        int index = position - 2;
        Intent intent = new Intent(MainYinQuanActivity.this, DocumentDetailActivity.class);
        if(index > -1 && index < listData.size()) {
            String documentId = listData.get(position - 2).getId();
            String documentTitle = listData.get(position - 2).getTitle();
            intent.putExtra("ID", documentId);
            intent.putExtra("DOCUMENT_TITLE", documentTitle);
        }
        // The detail screen still opens when the index is out of range, but without the ID and
        // DOCUMENT_TITLE extras, so it receives nulls.
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        startDocumentDetailActivity(position);
    }

    private void loadMoreDocuments(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //加载更多
                //上滑加载更多
                mHandler.obtainMessage(LOAD_MORE, DocumentFactory.getNextDocument(MainYinQuanActivity.this)).sendToTarget();
            }
        }).start();

    }

    private void loadFreshDocuments(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //下拉刷新，重新获取第一页
                // Page "1" with 5 rows, as in the first load; FRESH_END puts it in the list.
                mHandler.obtainMessage(FRESH_END, DocumentFactory.getFirstDocuments(MainYinQuanActivity.this, "1", "5", true, false)).sendToTarget();
            }
        }).start();
    }

    private void loadFirstDocuments() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // BEGIN is posted before the fetch, so the spinner shows and an adapter is bound
                // to the list as it is now, which is possibly empty.
                sendHandlerMessage(FIRST_GET_DOCUMENT_BEGIN);
                //显示转圈
                listData = DocumentFactory.getFirstDocuments(MainYinQuanActivity.this, "1", "5",false, false);
                //转圈结束
                sendHandlerMessage(FIRST_GET_DOCUMENT_END);
            }
        }).start();
    }
    /**
     * Created during activity construction on the main thread, so it runs on the main Looper and
     * every view and listData update here happens on the UI thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == FIRST_GET_DOCUMENT_BEGIN){
                loadingView.setVisibility(View.VISIBLE);
                updateRecyclerView(false);

            }
            else if(msg.what == FIRST_GET_DOCUMENT_END){
                loadingView.setVisibility(View.GONE);
                //更新
                updateRecyclerView(true);

            }
            else if(msg.what == LOAD_MORE){
                // Appends rather than replaces, then stops the load-more footer and redraws the
                // rows.
                listData.addAll((ArrayList<Document>) msg.obj);
		        mRecyclerView.loadMoreComplete();
                mAdapter.notifyDataSetChanged();
            }
            else if(msg.what == FRESH_END){
                 //更新列表
                 //显示、下拉刷新结束
                listData.clear();
                listData.addAll((ArrayList<Document>) msg.obj);
                 mRecyclerView.refreshComplete();
                mAdapter.notifyDataSetChanged();
                 // Re-enables load-more after the refreshed first page is shown.
                 mRecyclerView.setIsnomore(false);
            }
        }
    };
    /**
     * Sends a message carrying only the code; FIRST_GET_DOCUMENT_BEGIN and FIRST_GET_DOCUMENT_END
     * need no payload.
     */
    private void sendHandlerMessage(int tag){
        Message msg = new Message();
        msg.what = tag;
        mHandler.sendMessage(msg);
    }
}
