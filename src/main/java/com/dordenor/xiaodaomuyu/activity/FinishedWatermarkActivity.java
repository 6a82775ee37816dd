/*
 * Lists the app's finished files and lets the user select some to share or delete. loadFiles
 * refills mFiles from listWorks over three folders, clears the adapter's selection and reports the
 * empty selection through selectItem. selectItem is also the adapter's SelectInterface callback,
 * so the count label and the two buttons follow the selection. Deleting removes each selected file
 * and its extension-less companion in the video folder, passes the path to ImageUtil.fileScan,
 * then reloads.
 */
package com.dordenor.xiaodaomuyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.adapter.FinishedWatermarkAdapter;
import com.dordenor.xiaodaomuyu.data.AllConstanceData;
import com.dordenor.xiaodaomuyu.utils.ImageUtil;
import com.dordenor.xiaodaomuyu.utils.L;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * My works: the pictures and videos the app saved (picture and video folders) and the videos it
 * downloaded from a share link (DouyinMainActivity files them in DCIM as 小道木鱼_<id>.mp4), newest first.
 * Tapping selects files to share or delete; a long press previews one.
 */
public class FinishedWatermarkActivity extends BaseActivity implements FinishedWatermarkAdapter.SelectInterface,
		View.OnClickListener {

	private GridView mGridView;
	private TextView mSelectCountView;
	private Button mShareButton;
	private Button mDeleteButton;
	private FinishedWatermarkAdapter mAdapter;
	/**
	 * This is the same list object the adapter was built with; loadFiles refills it in place, so
	 * the adapter sees the change.
	 */
	private final List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_finished_watermark);
		mGridView = (GridView) findViewById(R.id.finished_grid);
		mSelectCountView = (TextView) findViewById(R.id.finished_select_count);
		mShareButton = (Button) findViewById(R.id.finished_share);
		mDeleteButton = (Button) findViewById(R.id.finished_delete);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mShareButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mAdapter = new FinishedWatermarkAdapter(this, mFiles, R.layout.finished_work_item);
		mAdapter.setSelectInterface(this);
		mGridView.setAdapter(mAdapter);
		loadFiles();
	}

	/**
	 * The saved files of the given folders, newest first, without the extension-less video thumbnails.
	 * Of DCIM, only the app's downloads.
	 */
	public static List<File> listWorks(String... folders) {
		List<File> works = new ArrayList<File>();
		for (String folder : folders) {
			File[] files = new File(folder).listFiles();
			if (files == null) {
				continue;
			}
			// The folders are compared as File objects, so a folder path written in a different
			// form from the DCIM directory's own path is not treated as DCIM.
			boolean dcim = new File(folder).equals(dcimFolder());
			for (File file : files) {
				// lastIndexOf('.') > 0 needs a dot after the first character: clip.mp4 passes,
				// while clip (no dot) and .nomedia (dot at 0) are left out.
				if (file.isFile() && file.getName().lastIndexOf('.') > 0
						&& (!dcim || file.getName().startsWith("小道木鱼_"))) {
					works.add(file);
				}
			}
		}
		// Sorting happens after merging, so files from all folders interleave by modification time
		// rather than appearing folder by folder.
		Collections.sort(works, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return works;
	}

	private void loadFiles() {
		mFiles.clear();
		mFiles.addAll(listWorks(AllConstanceData.PicturePath, AllConstanceData.VideoPath, dcimFolder().getPath()));
		// Old selections may point at files that are no longer listed, so they are dropped before
		// the UI is told the selection is empty.
		mAdapter.clearSelectedList();
		selectItem(mAdapter.getSelectImgsList());
		mAdapter.notifyDataSetChanged();
	}

	private static File dcimFolder() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}

	@Override
	public void selectItem(List<File> imgsList) {
		mSelectCountView.setText(getString(R.string.finished_selected, imgsList.size()));
		// With nothing selected both buttons are disabled, so share and delete are never started
		// from the buttons on an empty selection.
		mShareButton.setEnabled(!imgsList.isEmpty());
		mDeleteButton.setEnabled(!imgsList.isEmpty());
	}

	@Override
	public void onLongClickItem(File file) {
		Intent intent = new Intent(this, MultiImagePreviewActivity.class);
		Bundle bundle = new Bundle();
		// The single path is packed as a one-element list under AllSelected, inside the All_Select
		// bundle extra.
		bundle.putStringArrayList("AllSelected", new ArrayList<String>(Arrays.asList(file.getAbsolutePath())));
		intent.putExtra("All_Select", bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.finished_share) {
			share(this, mAdapter.getSelectImgsList());
		} else if (v.getId() == R.id.finished_delete) {
			for (File file : new ArrayList<File>(mAdapter.getSelectImgsList())) {
				file.delete();
				String name = file.getName();
				// This also deletes the extension-less file with the same base name in the video
				// folder, so v_1.mp4 takes VideoPath/v_1 with it; listWorks guaranteed a dot, so
				// the substring is safe.
				new File(AllConstanceData.VideoPath, name.substring(0, name.lastIndexOf('.'))).delete();
				ImageUtil.fileScan(this, file.getAbsolutePath());
			}
			loadFiles();
		}
	}

	/** Offers the files to the apps that take several at once. */
	public static void share(Activity activity, List<File> files) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files) {
			// There is one file URI per selected file, in selection order.
			uris.add(Uri.fromFile(file));
		}
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
		share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// The wildcard MIME type lets pictures and videos go out in one intent.
		share.setType("*/*");
		activity.startActivity(Intent.createChooser(share, activity.getString(R.string.finished_share)));
	}
}
