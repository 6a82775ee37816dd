/*
 * Displays WaterMarkingTasksActivity's task rows. The adapter holds the activity's own list, so
 * changes made there appear after notifyDataSetChanged. Each row shows the task name, a progress
 * bar and a percent label. Its cancel button reports the row's position to OnRecyclerViewListener,
 * which the activity answers with a stop dialog.
 */
package com.dordenor.xiaodaomuyu.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.activity.WaterMarkingTasksActivity;

import java.util.List;

public class WaterMarkingTaskAdapter extends RecyclerView.Adapter {
    List<WaterMarkingTasksActivity.WaterMarkingEntity> list;
    private OnRecyclerViewListener onRecyclerViewListener;
    public WaterMarkingTaskAdapter(List<WaterMarkingTasksActivity.WaterMarkingEntity> list,
                                   OnRecyclerViewListener onRecyclerViewListener) {
        this.list = list;
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's XML layout params are not applied; the next
        // lines set full width and wrap-content height instead.
        View view=  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_water_marking_task,null);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new WaterMarkingTaskHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WaterMarkingTaskHolder viewHolder = (WaterMarkingTaskHolder)holder;
        // Stored at bind time because the holder's click handler has no other way to know its row.
        viewHolder.position = position;
        WaterMarkingTasksActivity.WaterMarkingEntity entity = list.get(position);
        viewHolder.textView.setText(entity.getName());
        viewHolder.progressBar.setProgress(entity.getProgress());
        // Example: a progress of 40 sets the bar to 40 and the label to "40%".
        viewHolder.tvPercent.setText(entity.getProgress()+"%");
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class WaterMarkingTaskHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;
        ProgressBar progressBar;
        Button btnCancelTask;
        TextView tvPercent;
        public int position;

        public WaterMarkingTaskHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tv_task_name);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            btnCancelTask = (Button)itemView.findViewById(R.id.btn_cancel_task);
            tvPercent = (TextView)itemView.findViewById(R.id.tv_percent);
            btnCancelTask.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when no listener was given.
            if(onRecyclerViewListener!=null) {
                onRecyclerViewListener.onItemClick(position);
            }
        }
    }
    public interface OnRecyclerViewListener {
        void onItemClick(int position);
    }

}
