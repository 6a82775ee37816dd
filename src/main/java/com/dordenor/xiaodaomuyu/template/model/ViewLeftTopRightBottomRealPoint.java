/*
 * Holds a view's four corners after scale and rotation, as filled by
 * MathUtils.calculateViewRealPoint.
 */
package com.dordenor.xiaodaomuyu.template.model;

import android.graphics.PointF;

public class ViewLeftTopRightBottomRealPoint {
    public PointF left_top;
    public PointF left_bottom;
    public PointF right_top;
    public PointF right_bottom;
}
