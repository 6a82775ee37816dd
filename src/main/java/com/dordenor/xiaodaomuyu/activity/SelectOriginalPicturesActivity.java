/*
 * Lets the user pick pictures from a grid, switch folders through a popup list, take a new photo,
 * and review the selection before sending it on. InitData puts a camera placeholder at the front
 * of the grid, adds an all-pictures folder at the head of the popup list, and restores any
 * preselection from the IMG bundle. The adapter reports selection counts through
 * onAdapterItemClick, which keeps the confirm label and the preview button in step. Confirm and
 * camera capture hand the selected paths to ImgMainActivity. Preview hands them to its own screen
 * and reads the trimmed list back in onActivityResult.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.CommonAdapter;
import com.dordenor.xiaodaomuyu.adapter.SelectOriginalPicturesAdapter;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.data.GetImageFolderSingleInstance;
import com.dordenor.xiaodaomuyu.data.ImageFloder;
import com.dordenor.xiaodaomuyu.ui.view.ListImageDirPopupWindow;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

import java.io.File;
import java.util.List;

public class SelectOriginalPicturesActivity extends CommonGridViewActivity
        implements ListImageDirPopupWindow.OnImageDirSelected, CommonAdapter.AdapterItemListener {
    protected Button mBackButton;
    protected TextView btnChooseDir;
    protected Button btnComfirm;
    protected Button btnReviewImages;
    protected ListImageDirPopupWindow mListImageDirPopupWindow;
    protected RelativeLayout mBottomLy;
    protected RelativeLayout all_pics_layout;
    /**
     * Path of the file the camera is asked to write; set in onCameraEnter and read when the
     * capture result comes back.
     */
    protected String m_strCameraImgPathName;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a preview return.
     */
    protected int RESULT_CAMERA_IMAGE = 101;
    protected int RESULT_PREVIEW = 2;

    public SelectOriginalPicturesActivity() {
    }

    /**
     * Binds the views and routes the back, preview, confirm and folder-bar clicks to onClick.
     */
    public void initView() {
        this.setContentView(R.layout.activity_select_original_main);
        this.btnComfirm = (Button) this.findViewById(R.id.picture_sure);
        this.mBackButton = (Button) this.findViewById(R.id.back_multimg);
        this.mGridView = (GridView) this.findViewById(R.id.id_gridView);
        this.all_pics_layout = (RelativeLayout) this.findViewById(R.id.all_pics_layout);
        this.btnChooseDir = (TextView) this.findViewById(R.id.btn_choose_dir);
        this.btnReviewImages = (Button) this.findViewById(R.id.btn_review_images);
        this.mBottomLy = (RelativeLayout) this.findViewById(R.id.id_bottom_ly);
        this.myBackgroundLayout = (RelativeLayout) this.findViewById(R.id.original_layout);
        this.mBackButton.setOnClickListener(this);
        this.btnReviewImages.setOnClickListener(this);
        this.btnComfirm.setOnClickListener(this);
        this.all_pics_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_multimg) {
            this.finish();
        } else if (v.getId() == R.id.picture_sure) {
            // Sends the current selection to ImgMainActivity inside the All bundle under the key
            // AllSelected; a camera capture packages its result the same way.
            Intent tempIntent = new Intent(this, ImgMainActivity.class);
            tempIntent.setFlags(67108864);
            Bundle tempBundle = new Bundle();
            tempBundle.putStringArrayList("AllSelected", this.mAdapter.getSelectArrayList());
            tempIntent.putExtra("All", tempBundle);
            this.startActivity(tempIntent);
        } else if (v.getId() == R.id.btn_review_images) {
            // Preview gets the list inside an All_Select bundle. It is started for a result so
            // that removals made there come back as Left_Select.
            Intent mIntent = new Intent(this, MultiImagePreviewActivity.class);
            Bundle tempBundle = new Bundle();
            tempBundle.putStringArrayList("AllSelected", this.mAdapter.getSelectArrayList());
            mIntent.putExtra("All_Select", tempBundle);
            this.startActivityForResult(mIntent, this.RESULT_PREVIEW);
        } else if (v.getId() == R.id.all_pics_layout) {
            // The popup exists only after InitData has run, so an earlier tap is ignored.
            if (this.mListImageDirPopupWindow == null) return;

            this.mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
            this.mListImageDirPopupWindow.showAsDropDown(this.mBottomLy, 0, 0);
            // Dims the screen to 30 percent opacity while the popup is up; the dismiss listener
            // set in InitData restores full opacity.
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.alpha = 0.3F;
            this.getWindow().setAttributes(lp);
        }

    }

    protected void InitData() {
        super.InitData();
        // A placeholder at index 0, ahead of the images. The folder's count and cover below skip it.
        File tempFile1 = new File("capture");
        this.mGridViewDataList.add(0, tempFile1);
        this.mAdapter = new SelectOriginalPicturesAdapter(this, this.mGridViewDataList, R.layout.grid_item);
        this.mAdapter.setAdapterItemListener(this);
        Intent mIntent = this.getIntent();
        if (mIntent != null) {
            Bundle tempBundle = mIntent.getBundleExtra("IMG");
            // Only a non-empty IMGLIST replaces the adapter's selection.
            if (tempBundle != null && tempBundle.getStringArrayList("IMGLIST").size() > 0) {
                this.mAdapter.setSelectArrayList(tempBundle.getStringArrayList("IMGLIST"));
            }
        }

        ImageFloder tempFolder = new ImageFloder();
        tempFolder.setName(this.getResources().getString(R.string.all_pictures));
        // With five images the list holds six entries, so the count is 5 and the cover is the file
        // at index 1; with no images the count is 0 and no cover is set.
        tempFolder.setCount(this.mGridViewDataList.size() - 1);
        if (this.mGridViewDataList.size() > 1) {
            tempFolder.setFirstImagePath(this.mGridViewDataList.get(1).getAbsolutePath());
        }

        // The all-pictures entry goes first in the folder list, ahead of any folders already
        // there.
        this.mImageFloders.add(0, tempFolder);
        this.mGridView.setAdapter(this.mAdapter);
        // The popup spans the full width and 70 percent of the screen height, for example 1344
        // pixels on a 1920-pixel screen.
        this.mListImageDirPopupWindow = new ListImageDirPopupWindow(WindowManager.LayoutParams.MATCH_PARENT,
                (int) ((double) MyConfig.getScreenHeight(this) * 0.7D), this.mImageFloders,
                LayoutInflater.from(this).inflate(R.layout.list_dir, null));
        this.mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = SelectOriginalPicturesActivity.this.getWindow().getAttributes();
                lp.alpha = 1.0F;
                SelectOriginalPicturesActivity.this.getWindow().setAttributes(lp);
            }
        });
        this.mListImageDirPopupWindow.setOnImageDirSelected(this);
        // Brings the confirm label and preview button in line with a restored selection, since
        // onAdapterItemClick has not run yet.
        if (this.mAdapter.getSelectArrayList().size() > 0) {
            this.btnComfirm.setText(this.getResources().getString(R.string.done_name) + "(" +
                    this.mAdapter.getSelectArrayList().size() + ")");
            this.btnReviewImages.setEnabled(true);
        }

    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Three selected images give the done label followed by (3) and enable preview; zero restores
     * the bare label and disables preview.
     */
    public void onAdapterItemClick(int mSelectedImageNum) {
        if (mSelectedImageNum > 0) {
            this.btnComfirm.setText(this.getResources().getString(R.string.done_name) + "(" + mSelectedImageNum + ")");
            this.btnReviewImages.setEnabled(true);
        } else {
            this.btnComfirm.setText(this.getResources().getString(R.string.done_name));
            this.btnReviewImages.setEnabled(false);
        }

    }

    /**
     * Folders are matched by display name, ignoring case, against the all-pictures string. The
     * all-pictures folder reuses mGridViewDataList, while any other folder loads its files from
     * its directory. Either way a new adapter is built and the listener is attached to it again.
     */
    public void selected(ImageFloder mFloder) {
        if (mFloder.getName().equalsIgnoreCase(this.getResources().getString(R.string.all_pictures))) {
            this.collectionsSort(this.mGridViewDataList);
            this.mAdapter = new SelectOriginalPicturesAdapter(this, this.mGridViewDataList, R.layout.grid_item);
        } else {
            List mDataList = this.getArrayListFromDirPath(mFloder.getDir());
            this.collectionsSort(mDataList);
            this.mAdapter = new SelectOriginalPicturesAdapter(this, mDataList, R.layout.grid_item);
        }

        this.mGridView.setAdapter(this.mAdapter);
        this.btnChooseDir.setText(mFloder.getName());
        this.mAdapter.setAdapterItemListener(this);
        this.mListImageDirPopupWindow.dismiss();
    }

    public void onCameraEnter() {
        // IMAGE_CAPTURE with the output extra asks the camera to write the full image to the given
        // file; the timestamp keeps file names distinct between captures.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        this.m_strCameraImgPathName = AllConstanceData.ImageTempPath + File.separator +
                System.currentTimeMillis() + "_img.jpg";
        intent.putExtra("output", Uri.fromFile(new File(this.m_strCameraImgPathName)));
        this.startActivityForResult(intent, this.RESULT_CAMERA_IMAGE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent tempIntent;
        Bundle tempBundle;
        if (requestCode == this.RESULT_CAMERA_IMAGE) {
            if (resultCode == RESULT_OK) {
                // Refreshes the shared folder data for the new photo, then adds its path to the
                // selection and goes straight to ImgMainActivity.
                GetImageFolderSingleInstance.Instance(this).flashInit();
                this.mAdapter.getSelectArrayList().add(this.m_strCameraImgPathName);
                tempIntent = new Intent(this, ImgMainActivity.class);
                tempIntent.setFlags(67108864);
                tempBundle = new Bundle();
                tempBundle.putStringArrayList("AllSelected", this.mAdapter.getSelectArrayList());
                tempIntent.putExtra("All", tempBundle);
                this.startActivity(tempIntent);
            }
        } else if (requestCode == this.RESULT_PREVIEW) {
            // A cancelled preview, or one without an All bundle, leaves the selection unchanged.
            if (resultCode == RESULT_OK && data != null) {
                tempBundle = data.getBundleExtra("All");
                if (tempBundle != null) {
                    this.mAdapter.setSelectArrayList(tempBundle.getStringArrayList("Left_Select"));
                    this.mAdapter.notifyDataSetChanged();
                    // Reuses the count callback so the label and preview button match the trimmed
                    // list.
                    this.onAdapterItemClick(this.mAdapter.getSelectArrayList().size());
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
