/*
 * Hosts the media picker's PhotoCropFragment for one selected item and returns the cropped result
 * to the caller. onCreate reads the picker options and the selected MediaItem from the launching
 * Intent and adds the crop fragment. The fragment then uses this activity as FragmentHost to get
 * its image loader and as CropListener, and onSuccess finishes the activity with the result. The
 * back button finishes without setting a result.
 */
package com.dordenor.xiaodaomuyu.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dordenor.xiaodaomuyu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.CropListener;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.FragmentHost;
import vn.tungdx.mediapicker.activities.PhotoCropFragment;
import vn.tungdx.mediapicker.imageloader.MediaImageLoader;
import vn.tungdx.mediapicker.imageloader.MediaImageLoaderImpl;

public class ContainerActivity extends BaseActivity implements FragmentHost, CropListener {
    public static final String KEY_PHOTO_FILE_CAPTURE = "key_photo_file_capture";
    FrameLayout content;
    private Button backButton;  // 返回按钮


    private MediaOptions mMediaOptions;

    private File mPhotoFileCapture;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        content = (FrameLayout) findViewById(R.id.content);
        backButton = (Button)findViewById(R.id.back_crop);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Both extras are required; if either one is missing, no fragment is added and the screen
        // shows only the empty container and the back button.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null || !bundle.containsKey("extra_media_options")
                || !bundle.containsKey("extra_media_selected")) {
            return;
        }
        mMediaOptions = bundle.getParcelable("extra_media_options");

        // Crop
        MediaItem item = bundle.getParcelable("extra_media_selected");
        initFragment(PhotoCropFragment.newInstance(item, mMediaOptions));
    }

    protected void initFragment(Fragment to) {
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        mFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // An already-added fragment is skipped, and the transaction is then dropped without being
        // committed.
        if (!to.isAdded()) {
            mFragmentTransaction.add(R.id.content, to).commit();
        }
    }

    protected void switchFragment(Fragment from, Fragment to) {
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        mFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // With no current fragment there is nothing to hide, so this falls back to a plain add.
        if (from != null) {
            if (!to.isAdded()) {
                // 隐藏当前的fragment，add下一个到Activity中
                mFragmentTransaction.hide(from).add(R.id.content, to).commit();
            } else {
                // 隐藏当前的fragment，显示下一个
                mFragmentTransaction.hide(from).show(to).commit();
            }
        } else {
            initFragment(to);
        }
    }

    @Override
    public MediaImageLoader getImageLoader() {
        // Every call creates a new loader on the application context.
        return new MediaImageLoaderImpl(getApplicationContext());
    }

    //在成功确定crop后返回裁剪后的图片
    @Override
    public void onSuccess(MediaItem mediaItem) {
        List<MediaItem> list = new ArrayList<MediaItem>();
        list.add(mediaItem);
        returnBackData(list);
    }

    private void returnBackData(List<MediaItem> mediaSelectedList) {
        Intent data = new Intent();
        // The result goes back under the same key used for the incoming selection, holding a
        // single item. The cast holds because onSuccess passes an ArrayList; any other List type
        // would throw ClassCastException.
        data.putParcelableArrayListExtra("extra_media_selected",
                (ArrayList<MediaItem>) mediaSelectedList);
        setResult(RESULT_OK, data);
        finish();
    }
}
