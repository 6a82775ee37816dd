/*
 * Lists the finished works from the save folder in a grid and keeps the count label and the share
 * and delete buttons in step with the adapter's selection. onCreate wires the views and builds the
 * adapter on mFiles, then loadFiles fills that list. The adapter reports changes through
 * selectItem and long presses through onLongClickItem, while onClick handles back, share and
 * delete. A delete rescans each removed file and then reloads the whole listing.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.activity.FinishedWatermarkActivity;
import com.welvevia.kuaiqu.data.AllConstanceData;
import com.welvevia.kuaiqu.ui.adapter.FinishDealAdapter;
import com.welvevia.kuaiqu.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The second program's My works: the files in its save folder, newest first. Tapping selects
 * files to share or delete; a long press previews one.
 */
public class FinishDealActivity extends Activity implements FinishDealAdapter.SelectInterface, View.OnClickListener {

	private TextView mSelectCountView;
	private Button mShareButton;
	private Button mDeleteButton;
	private FinishDealAdapter mAdapter;
	private final List<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finished_watermark);
		GridView grid = (GridView) findViewById(R.id.finished_grid);
		mSelectCountView = (TextView) findViewById(R.id.finished_select_count);
		mShareButton = (Button) findViewById(R.id.finished_share);
		mDeleteButton = (Button) findViewById(R.id.finished_delete);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mShareButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mAdapter = new FinishDealAdapter(this, mFiles, R.layout.finished_work_item);
		mAdapter.setSelectInterface(this);
		grid.setAdapter(mAdapter);
		loadFiles();
	}

	private void loadFiles() {
		mFiles.clear();
		mFiles.addAll(FinishedWatermarkActivity.listWorks(AllConstanceData.SavePath));
		// Drops the old selection before the new listing is shown; calling selectItem with the
		// now-empty list sets the count to 0 and disables both buttons.
		mAdapter.clearSelectedList();
		selectItem(mAdapter.getSelectImgsList());
		// mFiles is refilled in place rather than replaced, so the adapter learns of the new
		// contents only through this notification.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void selectItem(List<File> selectFiles) {
		mSelectCountView.setText(getString(R.string.finished_selected, selectFiles.size()));
		mShareButton.setEnabled(!selectFiles.isEmpty());
		mDeleteButton.setEnabled(!selectFiles.isEmpty());
	}

	@Override
	public void onLongClickItem(File file) {
		Intent intent = new Intent(this, PicturesPreviewActivity.class);
		Bundle bundle = new Bundle();
		// The preview gets a one-element path list under the key AllSelected, inside a Bundle
		// stored as All_Select.
		bundle.putStringArrayList("AllSelected", new ArrayList<String>(Arrays.asList(file.getAbsolutePath())));
		intent.putExtra("All_Select", bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.finished_share) {
			FinishedWatermarkActivity.share(this, mAdapter.getSelectImgsList());
		} else if (v.getId() == R.id.finished_delete) {
			// Loops over a copy of the selected list, so any change the adapter makes to its own
			// list during the loop can't disturb the iteration.
			for (File file : new ArrayList<File>(mAdapter.getSelectImgsList())) {
				file.delete();
				// Scanning after the delete updates the media store for the path, and then
				// loadFiles reads the folder again.
				ImageUtils.scanImageFile(this, file.getAbsolutePath());
			}
			loadFiles();
		}
	}
}
