/*
 * Builds the app's two-button dialogs: the Builder collects the title, the message and each
 * button's words and listener, and one of three create methods inflates a layout and fills it
 * through build and bind. build looks up the same view ids in every layout and skips any id a
 * layout lacks, so one Builder can feed all three layouts. A button click goes to its listener
 * with the dialog and the matching DialogInterface button constant, or closes the dialog when no
 * listener was given. The setters must run before create, because build reads the fields only
 * then.
 */
package com.dordenor.xiaodaomuyu.camera.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordenor.xiaodaomuyu.R;

/*
 * Two-button dialog of the app: title, message, a "back" button and a "confirm" button. Each
 * button calls its listener with the dialog; a button without a listener just closes the dialog.
 */
public class AppQuitDialog extends Dialog {

	public AppQuitDialog(Context context) {
		super(context);
	}

	/**
	 * All fields stay null until set. build leaves the layout's own text where the title or
	 * message is null, and bind decides what a null button field means.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String backText;
		private String confirmText;
		private DialogInterface.OnClickListener backListener;
		private DialogInterface.OnClickListener confirmListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setBackButton(String text, DialogInterface.OnClickListener listener) {
			this.backText = text;
			this.backListener = listener;
			return this;
		}

		public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
			this.confirmText = text;
			this.confirmListener = listener;
			return this;
		}

		/** The plain dialog: title, message and the buttons that were set. */
		public Dialog create() {
			return build(R.layout.app_quit_dialog);
		}

		/** The quit/comment dialog: the same parts, the buttons side by side. */
		public Dialog createQuitDialog() {
			return build(R.layout.app_quit_dialog_quit);
		}

		/** The pay-method chooser: back is WeChat Pay, confirm is Alipay. */
		public Dialog create_buy_method() {
			return build(R.layout.buy_method_dialog);
		}

		/**
		 * Each call makes a new AppQuitDialog, so one Builder can create several dialogs.
		 * FEATURE_NO_TITLE is requested before setContentView, because window features must be
		 * requested before content is added.
		 */
		private Dialog build(int layout) {
			final AppQuitDialog dialog = new AppQuitDialog(context);
			dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			View view = View.inflate(context, layout, null);
			TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
			if (titleView != null && title != null) {
				titleView.setText(title);
			}
			TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
			if (messageView != null && message != null) {
				messageView.setText(message);
			}
			// Back is reported as BUTTON_NEGATIVE and confirm as BUTTON_POSITIVE, so a single
			// listener set on both buttons can tell them apart by its which argument.
			bind(dialog, (Button) view.findViewById(R.id.dialog_back), backText, backListener,
					DialogInterface.BUTTON_NEGATIVE);
			bind(dialog, (Button) view.findViewById(R.id.dialog_confirm), confirmText, confirmListener,
					DialogInterface.BUTTON_POSITIVE);
			dialog.setContentView(view);
			return dialog;
		}

		private void bind(final Dialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A layout without this button id gives null here, and the button is then left
			// unbound.
			if (button == null) {
				return;
			}
			// The chooser's buttons keep their own words when the caller gives none; a button the
			// caller sets neither words nor listener for is not shown.
			if (!TextUtils.isEmpty(text)) {
				button.setText(text);
			} else if (listener == null) {
				button.setVisibility(View.GONE);
			}
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// listener and dialog are captured as the final parameters, so the click uses
					// the values passed in at create time even if the Builder is changed
					// afterwards.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
