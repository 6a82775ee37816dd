/*
 * A Paint subclass that adds nothing; its constructor only calls Paint's.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Paint;

/**
 * The paint a cloned draw tool gets, so the copy no longer shares its paint with the original.
 */
public class MyPaint extends Paint {

	public MyPaint() {
		super();
	}
}
