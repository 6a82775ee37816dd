/*
 * Implemented by the owner of the red-packet dialog to react to its two buttons.
 */
package com.dordenor.xiaodaomuyu.ui.view;

/*
 * Clicks of the red-packet dialog: close it, or open the packet.
 */
public interface OnRedPacketDialogClickListener {
	void onCloseClick();

	void onOpenClick();
}
