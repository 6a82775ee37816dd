/*
 * Shows a list of Document records as RecyclerView rows inflated from R.layout.item. Each row gets
 * a title, a description, an author, a yyyy-MM-dd creation date and a thumbnail that ImageLoader
 * fetches from the record's thumb URL. Click and long-click listeners are stored on the adapter
 * and passed to each ViewHolder when it is created. Setters called after rows exist do not reach
 * those rows.
 */
package com.syvolin.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.http.L;
import com.syvolin.model.Document;
import com.syvolin.myutils.ImageLoader;
import com.syvolin.yinquan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder>{
	 public MyItemClickListener mItemClickListener;
	 public MyItemLongClickListener mItemLongClickListener;
	 public ArrayList<Document> datas = null;
	 public Context mContext;
	public String[] colorStr={"#ff0000","#ffff00","#0000ff"};

	  public static interface MyItemClickListener{
		 public void onItemClick(View view,int postion);
	 }

	 public static interface MyItemLongClickListener{
		 public void onItemLongClick(View view, int postion);
	 }

	  /**
	   * The list is kept by reference, so getItemCount and binding see whatever it holds at that
	   * moment.
	   */
	  public MyAdapter(ArrayList<Document> datas){

		  this.datas=datas;
	  }

	 public class ViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener,View.OnLongClickListener
	 {
		 private MyItemClickListener mListener;
		 private MyItemLongClickListener mLongClickListener;

		 public  ImageView mThumbImageView;// 装载图片
		 public TextView mTittleTextView;// 标题

		 public TextView mDescriptionTextView;// 装载描述


		 public TextView mAuthorTextView;// 作者

		 public TextView mCreateTimeTextView;

		 public LinearLayout mKeywordLayout;

		 /**
		  * Looks up the row's child views once so binding can reuse them, and registers the holder
		  * itself as the click and long-click handler for the whole row view.
		  */
		 public ViewHolder(View view,MyItemClickListener listener,MyItemLongClickListener longClickListener){
			 super(view);
			 mTittleTextView = (TextView) view.findViewById(R.id.article_title);
			 mDescriptionTextView=(TextView) view.findViewById(R.id.description);
			 mAuthorTextView=(TextView) view.findViewById(R.id.author);
			 mCreateTimeTextView=(TextView) view.findViewById(R.id.create_time);
			 mThumbImageView=(ImageView) view.findViewById(R.id.thumb);
			 mKeywordLayout=(LinearLayout) view.findViewById(R.id.keyword_layhout);
			 mListener = listener;
			 mLongClickListener = longClickListener;
			 view.setOnClickListener(this);
			 view.setOnLongClickListener(this);
		 }

		 @Override
		 public void onClick(View v) {
			 if (mListener != null) {
				 // Reports the holder's current position, so the caller can index the same list
				 // the adapter binds from.
				 mListener.onItemClick(v, getPosition());
			 }

		 }

		 @Override
		 public boolean onLongClick(View v) {
			 if (mLongClickListener != null) {
				 mLongClickListener.onItemLongClick(v, getPosition());
			 }
			 // Returning true consumes the long press, so no ordinary click is delivered after it.
			 return true;
		 }
	 }

	 /**** methods ****/
	 @Override
	 public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		 // The context is overwritten with the parent's context each time a row is created.
		 mContext = viewGroup.getContext();
		 View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item, viewGroup, false);
		 // The listeners are captured now; a holder made before a setter call keeps the old value,
		 // possibly null.
		 ViewHolder viewHolder = new ViewHolder(view,mItemClickListener,mItemLongClickListener);
		 return viewHolder;
	 }

	 public void setOnItemClickListener(MyItemClickListener listener) {
		 this.mItemClickListener = listener;
	 }

	 public void setOnItemLongClickListener(MyItemLongClickListener longClickListener) {

		 this.mItemLongClickListener = longClickListener;
	 }

	private String changeTime(String time){

		// The field is read as a decimal count of seconds and scaled to milliseconds; for example
		// "86400" becomes 86400000 ms, one day after the epoch. A non-numeric string makes
		// Long.valueOf throw NumberFormatException.
		Date date = new Date(Long.valueOf(time) * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}


	 @Override
	 public void onBindViewHolder(ViewHolder viewHolder, int position) {
		 viewHolder.mTittleTextView.setText(datas.get(position).getTitle());
		 viewHolder.mDescriptionTextView.setText(datas.get(position).getDescription());

		 // The author is matched against the literal text "null", not a null reference, and in
		 // that case the author view is hidden.
		 if("null".equals(datas.get(position).getAuthor())){
			 viewHolder.mAuthorTextView.setVisibility(View.GONE);
		 }else{
			 // Visibility is set again here because a recycled holder may still be hidden from an
			 // earlier row.
			 viewHolder.mAuthorTextView.setVisibility(View.VISIBLE);
			 viewHolder.mAuthorTextView.setText(datas.get(position).getAuthor());
		 }
			 viewHolder.mCreateTimeTextView.setText(changeTime(datas.get(position).getCreate_time()));


		 // The image view is tagged with this row's position as a string before the load request
		 // is made.
		 viewHolder.mThumbImageView.setTag("" + position);
		 L.l("====img url:"+datas.get(position).getRealThumb());
		 // Uses the shared loader set up with a LIFO queue, so the most recently requested
		 // thumbnails are handled first.
		 ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO).loadImage(datas.get(position).getRealThumb(), viewHolder.mThumbImageView);
	 }

	 @Override
	 public int getItemCount() {
		 return datas.size();
	 }
}
