/*
 * Shows the outcome of opening a red packet: a summary of how much of the packet has been claimed,
 * and a list of who claimed what. The reply string arrives in the launching intent and is parsed
 * once in onCreate. The list is then handed to a new MoneyDetailListAdapter. A Handler with begin
 * and end loading codes can also toggle the progress bar and replace the list from a message.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvolin.manager.CoverImageManager;
import com.syvolin.model.RedpacketOrder;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedpacketDetailActivity extends Activity {

    private ListView listView;
    private TextView usernameTextView;
    private TextView totalPriceTextView;
    private TextView totalPieceTextView;

    private ProgressBar loadingStickView;
    /**
     * Message codes for mHandler: BEGIN shows the progress bar, and END hides it and installs the
     * list carried by the message.
     */
    private final int BEGIN_LOADING = 1;
    private final int END_LOADING = 2;

    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redpacket_detail);
        listView = (ListView) findViewById(R.id.vipUserListView);
        listView.setSelector(new ColorDrawable(0x00000000)); // 去掉item点击背景
        usernameTextView = (TextView)findViewById(R.id.redpacket_user_name);
        totalPriceTextView = (TextView)findViewById(R.id.redpacket_total_price);
        totalPieceTextView = (TextView)findViewById(R.id.redpacket_total_piece);
        loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
        backButton = (Button) findViewById(R.id.back_stick);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RedpacketDetailActivity.this.finish();
            }
        });
        // Without the open_redpacket bundle nothing is parsed, and the screen stays empty apart
        // from the back button.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("open_redpacket");
            if (bundle != null) {
                String result = bundle.getString("result");
                parserResultString(result);
            }
        }
    }

    /**
     * Summary fields come from the result_data object, while the rows come from the top-level data
     * array. A return_code other than 1 leaves the screen empty. A missing key or wrong type
     * throws JSONException, which is shown as a toast with the exception text; views filled before
     * the throw keep their values.
     */
    private void parserResultString(String result) {
        if (result != null) {
            try {
                JSONObject resultData = new JSONObject(result);
                int status = resultData.getInt("return_code");
                if (status == 1) {
                    JSONObject data = resultData.getJSONObject("result_data");
                    // The name and user_get_price values are discarded, yet getString still throws
                    // when either key is absent, so the reply must carry both.
                    data.getString("name");
                    String usename = data.getString("div_name");
                    String totalPrice = data.getString("total_price");
                    String getPrice = data.getString("get_price");
                    int totalPiece = data.getInt("total_piece");
                    int get_piece = data.getInt("get_piece");
                    data.getString("user_get_price");

                    usernameTextView.setText(usename);
                    // With get_piece 3 and total_piece 10 the count line shows 3/10; prices are
                    // shown as the strings the server sent, without formatting.
                    totalPieceTextView.setText("已领取" + get_piece + "/" + totalPiece + "个");
                    totalPriceTextView.setText("已领取" + getPrice + "元/" + totalPrice + "元");
                    ArrayList<RedpacketOrder> list = new ArrayList<RedpacketOrder>();
                    JSONArray jsonArray = resultData.getJSONArray("data");
                    // An empty data array still installs an adapter, which gives an empty list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        RedpacketOrder bs = new RedpacketOrder();
                        bs.redpacket_name = jsonObject.getString("redpacket_name");
                        bs.username = jsonObject.getString("username");
                        bs.price = jsonObject.getString("price");
                        bs.open_time = jsonObject.getInt("open_time");
                        list.add(bs);
                    }
                    updateGridView(list);
                }
            } catch (JSONException e) {
                Toast.makeText(RedpacketDetailActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(RedpacketDetailActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
        }
    }


    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == END_LOADING) {
                loadingStickView.setVisibility(View.GONE);
                // The cast is unchecked: whoever sends END_LOADING must put an ArrayList of
                // RedpacketOrder in msg.obj.
                updateGridView((ArrayList<RedpacketOrder>) msg.obj);
            } else if (msg.what == BEGIN_LOADING) {
                loadingStickView.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Read-only adapter that shows each RedpacketOrder as one row; the constructor replaces the
     * empty list created at declaration with the list passed in.
     */
    public class MoneyDetailListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<RedpacketOrder> bsList = new ArrayList<RedpacketOrder>();
        private Context mContext;

        private int default_width = 0;
        private int default_height = 0;
        protected final CoverImageManager mExecutor = new CoverImageManager();

        public MoneyDetailListAdapter(Context context, ArrayList<RedpacketOrder> list) {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
            this.bsList = list;
        }

        @Override
        public int getCount() {
            return bsList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return bsList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the id, so ids only identify rows within the current list.
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            KindViewHolder holder;
            // Inflates the row and looks up the three text views only for a new row; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                holder = new KindViewHolder();
                convertView = mInflater.inflate(R.layout.redpacket_get_detail_list_item, null);
                holder.redpacket_name = (TextView) convertView.findViewById(R.id.redpacket_name);
                holder.redpacket_open_time = (TextView) convertView.findViewById(R.id.redpacket_open_time);
                holder.redpacket_price = (TextView) convertView.findViewById(R.id.redpacket_price);
                convertView.setTag(holder);

            } else {

                holder = (KindViewHolder) convertView.getTag();
            }

            RedpacketOrder moneyDetail = bsList.get(position);

            // The name column shows the claimer's username, not redpacket_name.
            holder.redpacket_name.setText(moneyDetail.username);
            // Concatenating with an empty string turns whatever getOpenTime returns into text.
            holder.redpacket_open_time.setText("" + moneyDetail.getOpenTime());
            holder.redpacket_price.setText(moneyDetail.price);

            return convertView;
        }

        public class KindViewHolder {
            public TextView redpacket_name;
            public TextView redpacket_open_time;
            public TextView redpacket_price;
        }

    }

    private MoneyDetailListAdapter kindAdapter = null;

    /**
     * Each call builds a new adapter instead of updating the old one, so the previous list is
     * dropped.
     */
    private void updateGridView(ArrayList<RedpacketOrder> bsList) {
        kindAdapter = new MoneyDetailListAdapter(RedpacketDetailActivity.this, bsList);
        listView.setAdapter(kindAdapter);
    }
}
