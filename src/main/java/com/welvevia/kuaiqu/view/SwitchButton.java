/*
 * A CompoundButton whose text reads ON or OFF from its checked state. Overriding setChecked keeps
 * the text in step with every change, including clicks, because toggling goes through setChecked.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/** An on/off switch: a compound button that toggles when clicked and shows its state. */
public class SwitchButton extends CompoundButton {

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		updateText();
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		updateText();
	}

	private void updateText() {
		setText(isChecked() ? "ON" : "OFF");
	}
}
