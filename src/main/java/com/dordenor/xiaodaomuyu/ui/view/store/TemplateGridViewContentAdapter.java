/*
 * Fills each grid cell from a GoodsStaticTemplate. The label joins the name and the size, the
 * action button follows the template's download tag, and the cover loads asynchronously from the
 * preview URL. Cells are recycled through a KindViewHolder kept in the view's tag, so every
 * getView call must reset the button's listener, visibility and enabled state and clear the cover.
 * Two optional listeners decide what the button does: downloads go to MyItemButtonClickListener
 * and edits to MyItemEditButtonClickListener. A click is ignored while the matching listener is
 * unset.
 */
package com.dordenor.xiaodaomuyu.ui.view.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolin.goods.GoodsStaticTemplate;
import com.syvolin.manager.CoverImageManager;
import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;

/**
 * 模板网格：封面、名称、大小，以及按下载状态显示的下载或编辑按钮
 */
public class TemplateGridViewContentAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<GoodsStaticTemplate> bsList;
	private MyItemEditButtonClickListener editButtonClickListener;
	private MyItemButtonClickListener buttonClickListener;

	/**
	 * One loader serves every cell of this grid.
	 */
	protected final CoverImageManager mExecutor = new CoverImageManager();

	public interface MyItemEditButtonClickListener {
		void clickEditButton(String jsonPath);
	}

	public interface MyItemButtonClickListener {
		void clickDownloadButton(String nameUrl, String saveFileName);
	}

	public TemplateGridViewContentAdapter(Context context, ArrayList<GoodsStaticTemplate> list) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		bsList = list;
	}

	public ArrayList<GoodsStaticTemplate> getBsList() {
		return bsList;
	}

	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must refresh the grid
	 * itself.
	 */
	public void setBsList(ArrayList<GoodsStaticTemplate> list) {
		bsList = list;
	}

	public void setMyItemEditButtonClickListener(MyItemEditButtonClickListener listener) {
		editButtonClickListener = listener;
	}

	public void setMyItemButtonClickListener(MyItemButtonClickListener listener) {
		buttonClickListener = listener;
	}

	public int getCount() {
		// The list must not be null, since its size is read directly.
		return bsList.size();
	}

	public Object getItem(int position) {
		return bsList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final KindViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.template_gridview_content_item, null);
			holder = new KindViewHolder();
			holder.coverImageView = (ImageView) convertView.findViewById(R.id.template_cover);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.template_name);
			holder.actionButton = (Button) convertView.findViewById(R.id.template_action);
			// The holder stored in the tag lets recycled views skip findViewById, and lets
			// NavigatorTemplateFragment read the cover from a tapped cell.
			convertView.setTag(holder);
		} else {
			holder = (KindViewHolder) convertView.getTag();
		}
		final GoodsStaticTemplate template = bsList.get(position);
		// Setting the cover view's id to the position lets the asynchronous callback tell whether
		// the cell has since been reused for another position.
		holder.coverImageView.setId(position);
		holder.nameTextView.setText(template.getName() + " " + template.getSizeName());
		// A template still at NO_DOWNLOAD gets its default tag once, and the tag is saved on the
		// template so later calls reuse it. If the default is NO_DOWNLOAD too, the download branch
		// below runs.
		int tag = template.getDownloadTag();
		if (tag == GoodsStaticTemplate.NO_DOWNLOAD) {
			tag = template.defaultDownloadTag();
			template.setDownloadTag(tag);
		}
		// The listener is cleared first because a recycled button may still carry the previous
		// template's listener, and the downloading branch sets none.
		holder.actionButton.setOnClickListener(null);
		if (tag == GoodsStaticTemplate.NO_DOWNLOAD) {
			// 只有设置了下载监听的页面才显示下载按钮
			holder.actionButton.setVisibility(buttonClickListener == null ? View.INVISIBLE : View.VISIBLE);
			holder.actionButton.setEnabled(true);
			holder.actionButton.setText(R.string.template_download);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener is checked again at click time because it may have been cleared
					// after the cell was drawn.
					if (buttonClickListener != null) {
						buttonClickListener.clickDownloadButton(template.getRealUrl(), template.getName());
					}
				}
			});
		} else if (tag == GoodsStaticTemplate.DOWNLOADING) {
			// While downloading, the button is disabled and shows template.currentValue in the
			// downloading string. The progress changes only when getView runs again.
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setEnabled(false);
			holder.actionButton.setText(mContext.getString(R.string.template_downloading, template.currentValue));
		} else {
			// Any other tag counts as downloaded, and the button opens the editor for the
			// template's absolute path.
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.actionButton.setEnabled(true);
			holder.actionButton.setText(R.string.template_edit);
			holder.actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (editButtonClickListener != null) {
						editButtonClickListener.clickEditButton(template.getStaticTemplateAbsolutePath());
					}
				}
			});
		}
		// The cover is cleared before loading so a recycled cell never shows the previous
		// template's image. Without a preview URL it stays empty.
		holder.coverImageView.setImageDrawable(null);
		if (template.getPreviewUrl() != null) {
			mExecutor.loadBitmapZone(mContext, template.getPreviewUrl(), new CoverImageManager.ImageCallback() {
				public void imageLoaded(Bitmap image, String url) {
					// A failed (null) load is ignored, and so is a late image for a cell that now
					// shows another position.
					if (image != null && holder.coverImageView.getId() == position) {
						holder.coverImageView.setImageBitmap(image);
					}
				}
			}, 0, 0);
		}
		return convertView;
	}

	public final class KindViewHolder {
		public ImageView coverImageView;
		TextView nameTextView;
		Button actionButton;
	}
}
