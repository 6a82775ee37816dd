/*
 * Lets the user pick images, preview them, optionally crop one, and hand the result back to the
 * caller. onCreate opens the picker at once through ImagePickHelper with REQUEST_CODE_MEDIA_PICK,
 * and a cancelled pick closes the activity. Picked items and crop output both reach ivImage
 * through updateImage, which also records the item in mMediaItem for the crop button. A crop
 * writes into a fresh file under mTempDir and replaces mMediaSelectedList with one item. The OK
 * button returns that list in "extra_media_selected".
 */
package com.dordenor.xiaodaomuyu.template;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dordenor.xiaodaomuyu.R;
import com.welvevia.kuaiqu.crop.Crop;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.template.utils.ImagePickHelper;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;
import com.dordenor.xiaodaomuyu.utils.MyUriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class ShowPhotoActivity extends Activity implements View.OnClickListener{
    private static final int REQUEST_CODE = 100;
    private static final int REQUEST_CODE_MEDIA_PICK = 101;
    
    private Uri selectPictureUri;
    private File mTempDir;

    
    Button btnOk;
    Button btnCrop;
    ImageView ivImage;
    
    /**
     * Uris of the newest and the previous crop output files, rotated by beginCrop; both start
     * null.
     */
    private Uri mCurrentPhotoPath;
    private Uri mOldPhotoPath;
    /**
     * Filled by a pick result; handleCrop clears and refills it and returnBackData sends it back,
     * so a pick must arrive before either runs.
     */
    private List<MediaItem> mMediaSelectedList;
    
    /**
     * Item last shown by updateImage and the one the crop button crops; null until the first pick
     * result arrives.
     */
    MediaItem mMediaItem;
    
    private void init(){
        btnOk = (Button)findViewById(R.id.btnOk);
        btnCrop = (Button)findViewById(R.id.btnCrop);
        
        btnOk.setOnClickListener(this);
        btnCrop.setOnClickListener(this);
        
        ivImage = (ImageView)findViewById(R.id.iv_image);
        
    }    
    
    /**
     * Each crop writes to a new file in mTempDir. The file at mOldPhotoPath is deleted first, unless
     * it is the crop source. Then
     * mOldPhotoPath takes the Uri from mCurrentPhotoPath, the previous crop's file (the picked
     * photo itself is never deleted).
     */
    private void beginCrop(Uri source) {
        boolean circle = false;
        String fileName = System.currentTimeMillis() + "Temp_" + ".png";
        File bgFile = new File(mTempDir, fileName);
        // With successive outputs A, B and C, where each crop starts from the previous output:
        // mOldPhotoPath is null for the first two crops, and before the third it holds A, which
        // differs from the source B, so A is deleted while B and C stay; the source check keeps
        // the file being cropped from being deleted.
        if (null != MyUriUtils.getPathFromUri(this, mOldPhotoPath)
                && !MyUriUtils.getPathFromUri(this, mOldPhotoPath).equals(MyUriUtils.getPathFromUri(this, source))) {
            File oldBgFile = new File(MyUriUtils.getPathFromUri(this, mOldPhotoPath));
            if (oldBgFile.exists()) {
                oldBgFile.delete();
            }
        }
        // The millisecond name means the file normally does not exist, so an empty one is created
        // for Crop to write into; an existing one is deleted instead.
        if (bgFile.exists()) {
            bgFile.delete();
        } else {
            try {
                bgFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The rotation happens before Crop starts, so a cancelled crop still shifts both Uris and
        // leaves the new empty file in mTempDir.
        mOldPhotoPath = mCurrentPhotoPath;
        mCurrentPhotoPath = Uri.fromFile(bgFile);
        selectPictureUri = Uri.parse("file://" + bgFile.getPath()); // not %-encoded: ImageLoader opens the path as written
        // circle is always false here; the result comes back under Crop.REQUEST_CROP.
        new Crop(source).output(selectPictureUri).setCropType(circle).start(this);
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {               
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo);
        
        mTempDir = new File(AllConstanceData.ImageTempPath);
        init();
        initViewsAndGotoPickImage();
    }
    
    private void initViewsAndGotoPickImage() {
        ImagePickHelper.doPickImage(ShowPhotoActivity.this, REQUEST_CODE_MEDIA_PICK, false);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are processed: a cancelled crop keeps the current image, while a
        // cancelled initial pick closes the activity.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_MEDIA_PICK:
                case REQUEST_CODE:
                    mMediaSelectedList = MediaPickerActivity.getMediaItemSelected(data);
                    if (mMediaSelectedList != null) {
                        // Each item is shown in turn, so with several picks the last one stays in
                        // ivImage and in mMediaItem.
                        for (MediaItem mediaItem : mMediaSelectedList) {
                            updateImage(mediaItem);
                        }
                    } else {
                        Log.e("zzd", "Error to get media, NULL");
                    }
                    break;
                // crop request
                case Crop.REQUEST_CROP:
                    handleCrop(resultCode, data);
                    break;
                default:
                    break;
            }
        } else if (requestCode == REQUEST_CODE_MEDIA_PICK) {
            finish();
        }
    }
    
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            if (result != null) {
                selectPictureUri = Crop.getOutput(result);
                if (selectPictureUri != null) {
                    MediaItem item = new MediaItem(1, selectPictureUri);
                    // The crop item replaces every picked entry, so OK then returns only the
                    // cropped image.
                    mMediaSelectedList.clear();
                    mMediaSelectedList.add(item);
                    updateImage(item);
                }
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // crop error
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void updateImage(MediaItem mediaItem) {
        L.l("============media===uri:" + mediaItem.getUriOrigin());
        
        mMediaItem = mediaItem;
        
        // The cropped Uri wins when the item carries one; ImageLoader receives the Uri as a
        // string.
        if (mediaItem.getUriCropped() == null) {
            ImageLoader.getInstance().displayImage(mediaItem.getUriOrigin().toString(), ivImage);
        } else {
            ImageLoader.getInstance().displayImage(mediaItem.getUriCropped().toString(), ivImage);
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCrop){
            // After a crop, mMediaItem is the item built from the crop output, so a second crop
            // starts from that item's origin Uri.
            beginCrop(mMediaItem.getUriOrigin());            
        } else if (v.getId() == R.id.btnOk){
            returnBackData(mMediaSelectedList);
            finish();
        }
    }

    private void returnBackData(List<MediaItem> mediaSelectedList){
        ImageUtil.fileScan(this, mTempDir.getAbsolutePath());
        Intent data = new Intent();
        data.putParcelableArrayListExtra("extra_media_selected",
                (ArrayList) mediaSelectedList);
        setResult(RESULT_OK, data);
        finish();
    }
}
