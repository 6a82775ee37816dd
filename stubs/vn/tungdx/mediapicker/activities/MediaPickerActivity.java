// Stand-in for tungdx's media picker library (vn.tungdx.mediapicker.activities.MediaPickerActivity): a grid
// of the media store's photos or videos (as MediaOptions asks); a tap returns one item, or in multiple mode
// marks items that the done button returns; a single photo is cropped first if the options say so. The
// result holds the items as the parcelable list "extra_media_selected" (getMediaItemSelected).
package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;

import java.util.ArrayList;
import java.util.List;

import vn.tungdx.mediapicker.CropListener;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.imageloader.MediaImageLoader;
import vn.tungdx.mediapicker.imageloader.MediaImageLoaderImpl;

/**
 * Unlike the library's activity, this stub offers no camera photo or video recording. It only
 * lists items already in the media store, so a pick always comes from that grid.
 */
public class MediaPickerActivity extends FragmentActivity implements FragmentHost, CropListener {
    private static final String EXTRA_MEDIA_OPTIONS = "extra_media_options";
    private static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";

    private MediaOptions options;
    private MediaImageLoader imageLoader;
    private final List<MediaItem> items = new ArrayList<MediaItem>();
    private final List<String> names = new ArrayList<String>();
    private final ArrayList<MediaItem> selected = new ArrayList<MediaItem>();
    private Button doneButton;
    private BaseAdapter adapter;

    public static void open(Activity activity, int requestCode, MediaOptions options) {
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        intent.putExtra(EXTRA_MEDIA_OPTIONS, options);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The items a picker result holds; null if it holds none. */
    public static ArrayList<MediaItem> getMediaItemSelected(Intent data) {
        return data == null ? null : data.<MediaItem>getParcelableArrayListExtra(EXTRA_MEDIA_SELECTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediapicker_activity);
        options = getIntent().getParcelableExtra(EXTRA_MEDIA_OPTIONS);
        if (options == null) {
            options = new MediaOptions.Builder().build();
        }
        imageLoader = new MediaImageLoaderImpl(this);
        ((TextView) findViewById(R.id.mediapicker_title)).setText(
                options.isVideo() ? R.string.mediapicker_title_video : R.string.mediapicker_title_photo);
        loadMedia();

        GridView grid = (GridView) findViewById(R.id.mediapicker_grid);
        grid.setEmptyView(findViewById(R.id.mediapicker_empty));
        adapter = new MediaAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMediaClicked(items.get(position));
            }
        });

        doneButton = (Button) findViewById(R.id.mediapicker_done);
        doneButton.setVisibility(options.canSelectMultiple() ? View.VISIBLE : View.GONE);
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelected(selected);
            }
        });
    }

    private void loadMedia() {
        Uri base = options.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(base,
                    new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                    null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                items.add(new MediaItem(options.isVideo() ? MediaItem.VIDEO : MediaItem.PHOTO,
                        ContentUris.withAppendedId(base, cursor.getLong(0))));
                names.add(cursor.getString(1));
            }
        } catch (RuntimeException e) {
            // No permission to read the media store: the grid stays empty.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void onMediaClicked(MediaItem item) {
        if (options.canSelectMultiple()) {
            if (!selected.remove(item)) {
                selected.add(item);
            }
            doneButton.setEnabled(!selected.isEmpty());
            adapter.notifyDataSetChanged();
        } else if (options.isCropped() && !options.isVideo()) {
            findViewById(R.id.mediapicker_crop_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mediapicker_crop_container, PhotoCropFragment.newInstance(item, options))
                    .addToBackStack(null).commit();
        } else {
            ArrayList<MediaItem> one = new ArrayList<MediaItem>();
            one.add(item);
            returnSelected(one);
        }
    }

    private void returnSelected(ArrayList<MediaItem> result) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_MEDIA_SELECTED, result);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            findViewById(R.id.mediapicker_crop_container).setVisibility(View.GONE);
        }
    }

    @Override
    public MediaImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public void onSuccess(MediaItem mediaItem) {
        ArrayList<MediaItem> one = new ArrayList<MediaItem>();
        one.add(mediaItem);
        returnSelected(one);
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.mediapicker_item, parent, false);
            MediaItem item = items.get(position);
            ImageView thumb = (ImageView) view.findViewById(R.id.mediapicker_thumb);
            if (!item.getUriOrigin().equals(thumb.getTag())) {
                imageLoader.displayImage(item.getUriOrigin(), thumb);
            }
            ((TextView) view.findViewById(R.id.mediapicker_name)).setText(names.get(position));
            view.findViewById(R.id.mediapicker_selected).setVisibility(
                    selected.contains(item) ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
