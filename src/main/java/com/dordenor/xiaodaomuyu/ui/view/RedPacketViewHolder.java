/*
 * Finds the close button, name, message and open button in the given view once. Their clicks go to
 * whichever listener is set at click time, so the listener may be set after construction. setData
 * copies an entity's name and remark into the text views.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;

/*
 * Binds a RedPacketEntity to the red-packet dialog view and hands its close/open clicks on.
 */
public class RedPacketViewHolder {
	private Context mContext;
	private ImageView closeView;
	private TextView nameView;
	private TextView msgView;
	private View openView;
	private OnRedPacketDialogClickListener mListener;

	public RedPacketViewHolder(Context context, View view) {
		mContext = context;
		closeView = (ImageView) view.findViewById(R.id.red_packet_close);
		nameView = (TextView) view.findViewById(R.id.red_packet_name);
		msgView = (TextView) view.findViewById(R.id.red_packet_msg);
		openView = view.findViewById(R.id.red_packet_open);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks made before a listener is set are ignored.
				if (mListener != null) {
					mListener.onCloseClick();
				}
			}
		});
		openView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onOpenClick();
				}
			}
		});
	}

	/**
	 * The entity's avatar and ids are not displayed.
	 */
	public void setData(RedPacketEntity entity) {
		nameView.setText(entity.name);
		msgView.setText(entity.remark);
	}

	public void setOnRedPacketDialogClickListener(OnRedPacketDialogClickListener listener) {
		mListener = listener;
	}
}
