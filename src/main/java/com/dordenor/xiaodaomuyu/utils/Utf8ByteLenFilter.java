/*
 * Limits an edit field's text to a byte budget by estimating each char's UTF-8 size as 1 byte
 * below 0x80, 2 below 0x800 and 3 otherwise, with each surrogate half counted as 3.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class Utf8ByteLenFilter implements InputFilter {
	private final int mMaxBytes;

	public Utf8ByteLenFilter(int maxBytes) {
		mMaxBytes = maxBytes;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		int srcByteCount = 0;
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			srcByteCount += (c < 0x80) ? 1 : ((c < 0x800) ? 2 : 3);
		}

		int destLen = dest.length();
		int destByteCount = 0;
		for (int i = 0; i < destLen; i++) {
			// Chars from dstart to dend are being replaced, so only the text that survives the
			// edit counts.
			if (i < dstart || i >= dend) {
				char c = dest.charAt(i);
				destByteCount += (c < 0x80) ? 1 : ((c < 0x800) ? 2 : 3);
			}
		}

		// For example, with a limit of 10, kept text "abc" (3 bytes) and a paste of three 3-byte
		// chars (9 bytes), keepBytes is 7; the loop leaves 4, then 1, then -2, so only the first
		// two chars go in.
		int keepBytes = mMaxBytes - destByteCount;
		if (keepBytes <= 0) {
			return "";
		} else if (keepBytes >= srcByteCount) {
			// Returning null tells the framework to take the source unchanged, while "" rejects it
			// entirely.
			return null;
		} else {
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				keepBytes -= (c < 0x80) ? 1 : ((c < 0x800) ? 2 : 3);
				if (keepBytes < 0) {
					return source.subSequence(start, i);
				}
			}

			// Shouldn't reach here...
			return null;
		}
	}
}
