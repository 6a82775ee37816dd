/*
 * A mutable pair of double width and height, compared by value, that can be built from two
 * numbers, a Point or an array.
 */
package com.dordenor.xiaodaomuyu.utils;

import android.graphics.Point;

public class Size {
	public double width;
	public double height;

	public Size(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public Size() {
		this(0, 0);
	}

	public Size(Point p) {
		width = p.x;
		height = p.y;
	}
	
	public Size(double[] vals) {
		set(vals);
	}
	
	/**
	 * Missing entries become 0: {640} gives 640x0, and a null array gives 0x0.
	 */
	public void set(double[] vals) {
		if (vals != null) {
			width = vals.length > 0 ? vals[0] : 0;
			height = vals.length > 1 ? vals[1] : 0;
		} else {
			width = 0;
			height = 0;
		}
	}

	public double area() {
		return width * height;
	}

	public Size clone() {
		return new Size(width, height);
	}

	/**
	 * Folds the bit patterns of height and then width with the usual 31 multiplier.
	 */
	public int hashCode() {
		long temp;
		temp = Double.doubleToLongBits(height);
		int result = 31 + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(width);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Size))
			return false;
		Size it = (Size) obj;
		return width == it.width && height == it.height;
	}

	public String toString() {
		// Both values are truncated toward zero, so 1280.9 by 720.2 prints "1280x720".
		return (int) width + "x" + (int) height;
	}

}
