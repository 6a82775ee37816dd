/*
 * Builds a two-item checkbox dialog whose ticks start from MyConfig, and writes every tick or
 * untick straight back to MyConfig, so OK only closes the dialog.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.utils.MyConfig;

/** Camera settings: quick shutter (one press takes and saves) and also saving the plain photo. */
public class CameraSettingDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Index 0 is quick shutter and index 1 is save origin, matching both the item list and the
		// which test below.
		boolean[] checked = { MyConfig.getCameraSettingQuickShutter(getActivity()),
				MyConfig.getCameraSettingSaveOrigin(getActivity()) };
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.camera_setting_title)
				.setMultiChoiceItems(new CharSequence[] { getString(R.string.camera_quick_shutter),
						getString(R.string.camera_save_origin) }, checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								if (which == 0) {
									// The setting is stored as 1 or 0, not as a boolean.
									MyConfig.setCameraSettingQuickShutter(getActivity(), isChecked ? 1 : 0);
								} else {
									MyConfig.setCameraSettingSaveOrigin(getActivity(), isChecked ? 1 : 0);
								}
							}
						})
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
