/*
 * Subclasses supply only a layout id and a setup hook, and every dialog built from them opens
 * without a title bar.
 */
package com.dordenor.xiaodaomuyu.ui.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog fragment that shows the layout getLayoutId names, without a title, and hands the
 * inflated view to init.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	protected abstract int getLayoutId();

	protected abstract void init(View inflateView);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog() is null when the fragment is used as a plain embedded fragment, so the title
		// request is skipped then.
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(getLayoutId(), container, false);
		init(view);
		return view;
	}
}
