/*
 * Shows the folder list in a focusable popup built from a caller-inflated view, which must contain
 * id_list_dir. An anonymous adapter reads rows straight from the given folder list. A tap passes
 * the chosen folder to the OnImageDirSelected listener, when one is set.
 */
package com.welvevia.kuaiqu.view;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvevia.kuaiqu.data.ImageFolder;
import com.welvevia.kuaiqu.ui.R;

import java.util.List;

/**
 * Popup listing the picture folders (cover, name, count); tapping one hands it to the listener.
 */
public class ListImageDirPopupwindow extends PopupWindow {
	/**
	 * Held by reference; the adapter reads it on every getCount, getItem and getView call.
	 */
	private final List<ImageFolder> mDatas;
	private OnImageDirSelected mImageDirSelected;

	public interface OnImageDirSelected {
		void selected(ImageFolder floder);

		void updateDir();
	}

	public ListImageDirPopupwindow(int width, int height, List<ImageFolder> datas, View convertView) {
		// The final true makes the popup focusable, and together with setOutsideTouchable a touch
		// outside the popup can dismiss it.
		super(convertView, width, height, true);
		mDatas = datas;
		setOutsideTouchable(true);
		ListView listView = (ListView) convertView.findViewById(R.id.id_list_dir);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mDatas.size();
			}

			@Override
			public Object getItem(int position) {
				return mDatas.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Rows are inflated once and then recycled; name, count and cover are all set on
				// every call, so a recycled row keeps nothing from its previous folder, and a
				// missing cover becomes null.
				if (view == null) {
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_dir_item, parent, false);
				}
				ImageFolder item = mDatas.get(position);
				((TextView) view.findViewById(R.id.id_dir_item_name)).setText(item.getName());
				((TextView) view.findViewById(R.id.id_dir_item_count)).setText(item.getCount() + "");
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes the cover at one eighth of its width and height, about 1/64 of its
				// pixels, on the UI thread each time a row is bound.
				options.inSampleSize = 8;
				((ImageView) view.findViewById(R.id.id_dir_item_image)).setImageBitmap(
						item.getFirstImagePath() == null ? null : BitmapFactory.decodeFile(item.getFirstImagePath(), options));
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mImageDirSelected != null) {
					mImageDirSelected.selected(mDatas.get(position));
				}
			}
		});
	}

	public void setOnImageDirSelected(OnImageDirSelected imageDirSelected) {
		mImageDirSelected = imageDirSelected;
	}
}
