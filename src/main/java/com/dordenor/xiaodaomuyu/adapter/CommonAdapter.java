/*
 * Binds image files into a selectable grid for MyAbstractAdapter. A file whose absolute path is
 * "/capture" is drawn as a camera tile that calls onCameraEnter when tapped. Every other file
 * loads its image by path, and a tap toggles that path in mSelectedImage, shows the check mark and
 * a dark tint, and reports the new selection size through AdapterItemListener. Selection is kept
 * as absolute path strings, so it outlives view recycling and is reapplied on each bind.
 */
package com.dordenor.xiaodaomuyu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.ui.view.ViewHolder;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommonAdapter extends MyAbstractAdapter<File> {
    AdapterItemListener adapterItemListener;
    /**
     * Holds absolute paths; setSelectArrayList stores the caller's list itself, so taps change
     * that same list.
     */
    protected ArrayList<String> mSelectedImage = new ArrayList<String>();
    public CommonAdapter(Context context, List<File> mDatas,
                              int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
    }

    public AdapterItemListener getAdapterItemListener() {
        return adapterItemListener;
    }

    public void setAdapterItemListener(AdapterItemListener adapterItemListener) {
        this.adapterItemListener = adapterItemListener;
    }

    public ArrayList<String> getSelectArrayList() {
        return mSelectedImage;
    }

    public void setSelectArrayList(ArrayList<String> select) {
        mSelectedImage = select;
    }

    @Override
    public void convert(ViewHolder helper, final File file,final int position) {
        // Every view state is reset before selection is applied, because item views are reused for
        // other positions.
        helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
        final String item = file.getAbsolutePath();
        final ImageView mImageView = helper.getView(R.id.id_item_image);
        final ImageView mSelect = helper.getView(R.id.id_item_select);
        TextView mTextView = helper.getView(R.id.take_photo_button);

        ImageUtil.setViewBackground(mContext, mImageView, R.drawable.pictures_no);

        // An entry whose path is exactly /capture, rather than a real image, becomes the capture
        // tile with the take-photo label shown.
        if (item.equals("/capture")) {
            helper.setImageResource(R.id.id_item_image, R.drawable.ic_capture);
            mImageView.setTag("capture");
            mSelect.setVisibility(View.INVISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            mImageView.setColorFilter(null);
        } else {

            helper.setImageByUrl(R.id.id_item_image, item);
            mSelect.setVisibility(View.INVISIBLE);
            mTextView.setVisibility(View.GONE);
            mImageView.setColorFilter(null);

            if (mSelectedImage.contains(item)) {
                mSelect.setVisibility(View.VISIBLE);
                mSelect.setBackgroundResource(R.drawable.pics_selected);
                // ARGB black with alpha 0x77, about 47% opacity, which darkens selected images.
                mImageView.setColorFilter(Color.parseColor("#77000000"));
            }

        }

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.equals("/capture")) {
                    mImageView.setColorFilter(Color.parseColor("#77000000"));
                    // The capture tile stays tinted after the tap until a later bind clears it.
                    adapterItemListener.onCameraEnter();
                } else {

                    if (mSelectedImage.contains(item)) {
                        mSelectedImage.remove(item);
                        mSelect.setVisibility(View.INVISIBLE);
                        mImageView.setColorFilter(null);
                    } else {
                        mSelectedImage.add(item);
                        mSelect.setVisibility(View.VISIBLE);
                        mSelect.setBackgroundResource(R.drawable.pics_selected);
                        mImageView.setColorFilter(Color.parseColor("#77000000"));
                    }
                    if (adapterItemListener != null) {
                        // Example: with two paths selected, tapping a third unselected image adds
                        // it and reports 3; tapping it again reports 2.
                        adapterItemListener.onAdapterItemClick(mSelectedImage.size());
                    }
                }
            }
        });

        // Repeats the selected styling at the end so it holds after every earlier step of the
        // bind.
        if (mSelectedImage.contains(item)) {
            mSelect.setBackgroundResource(R.drawable.pics_selected);
            mImageView.setColorFilter(Color.parseColor("#77000000"));
        }
    }

    public interface AdapterItemListener {
        void onAdapterItemClick(int selectCount);
        void onCameraEnter();
    }

}
