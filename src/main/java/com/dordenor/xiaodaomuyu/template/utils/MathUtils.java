/*
 * Geometry helpers for touch-driven view transforms. They map a view's corners through uniform
 * scale and rotation about its center, test whether a point lies inside the resulting
 * quadrilateral by summing signed angles, and measure touch distances. calculatePoint(View,
 * PointF) and calculateViewRealPoint share one pipeline: corners come from getX/getY, are scaled
 * about getCenterPoint, then rotated by getRotation degrees. Both throw a RuntimeException when
 * scaleX and scaleY differ.
 */
package com.dordenor.xiaodaomuyu.template.utils;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dordenor.xiaodaomuyu.template.model.ViewLeftTopRightBottomRealPoint;

public  class MathUtils {

	/**
	 * 为了旋转View,求旋转后新的KeyPoint
	 *
	 */
	public static PointF getNewPointWithDegree(PointF pointX,PointF pointCenter,double mdegree){
		// Standard rotation about the center. For example, point (1,0) rotated 90 degrees about
		// (0,0) gives x = cos90 ≈ 0 and y = sin90 = 1, so the result is (0,1). With y pointing
		// down on screen, positive degrees turn clockwise.
		double degree=degreeToRadian(mdegree);
		double x = (pointX.x - pointCenter.x) * Math.cos(degree)
				- (pointX
				.y - pointCenter.y) * Math.sin(degree) + pointCenter.x;
		double y = (pointX.x - pointCenter.x) * Math.sin(degree)
				+ (pointX
				.y - pointCenter.y) * Math.cos(degree) + pointCenter.y;
		return new PointF((float)x,(float)y);
	}

	public static PointF getNewPointWithScale(PointF pointX,PointF pointCenter,double scale){
		// Scales the offset from the center, then adds it back. For example, (10,0) about (0,0)
		// with scale 2 gives (20,0).
		double x = (pointX.x - pointCenter.x) * scale;
		double y = (pointX.y - pointCenter.y) * scale;
		return new PointF((float)(pointCenter.x+x),(float)(pointCenter.y+y));
	}

	/**
	 * 获取中心点，旋转中心点
	 */
	public static PointF getCenterPoint(View v){
		// Width and height are ints, so halving truncates. A width of 5 adds 2, not 2.5.
		float cx=v.getX()+v.getWidth()/2;
		float cy=v.getY()+v.getHeight()/2;
		Log.d("zzd","getCenterPoint===>cx:"+cx+",cy:"+cy);
		return new PointF(cx,cy);
	}

	/**
	 * 弧度转60分法
	 */
	public static double radianToDegree (double radian){
		double degree;
		degree = radian * 180.0 / Math.PI;
		return degree;
	}

	/**
	 * 将60分法角度值换算为弧度
	 */
	public static double degreeToRadian(double degree){
		return degree * Math.PI / 180.0;
	}


	/************************点-矩形************************/

	public static boolean calculateInRect(RectF rectF,PointF p5){
		// p1..p4 are left-top, left-bottom, right-top and right-bottom, matching the corner order
		// that calculatePoint expects.
		PointF p1=new PointF(rectF.left,rectF.top);
		PointF p2=new PointF(rectF.left,rectF.bottom);
		PointF p3=new PointF(rectF.right,rectF.top);
		PointF p4=new PointF(rectF.right,rectF.bottom);
		return calculatePoint(p1,p2,p3,p4,p5);
	}

	// 按p5对各相邻角点(p1,p2,p4,p3依次相邻)所张有向角之和判断p5是否在内
	public static boolean calculatePoint(PointF p1,PointF p2,PointF p3,PointF p4,PointF p5){
		// Squared lengths from p5 to each corner and squared side lengths feed the law of cosines,
		// acos((a²+b²−c²)/(2ab)), which gives the angle each side subtends at p5.
		double len51=Math.pow((p5.x-p1.x), 2)+Math.pow((p5.y-p1.y),2);
		double len52=Math.pow((p5.x-p2.x), 2)+Math.pow((p5.y-p2.y),2);
		double len53=Math.pow((p5.x-p3.x), 2)+Math.pow((p5.y-p3.y),2);
		double len54=Math.pow((p5.x-p4.x), 2)+Math.pow((p5.y-p4.y),2);

		double len12=Math.pow((p2.x-p1.x), 2)+Math.pow((p2.y-p1.y),2);
		// 2-4
		double len24=Math.pow((p2.x-p4.x), 2)+Math.pow((p2.y-p4.y),2);
		// 3-4
		double len34=Math.pow((p4.x-p3.x), 2)+Math.pow((p4.y-p3.y),2);
		// 3-1
		double len31=Math.pow((p3.x-p1.x), 2)+Math.pow((p3.y-p1.y),2);

		// Sides are walked p1→p2→p4→p3→p1, so each pair is adjacent. If p5 sits on a corner, a
		// zero length makes 0/0, the NaN carries into the sum and the method returns false.
		double r1=crossSign(p5,p1,p2)*Math.acos((len51+len52-len12)/(2*Math.pow(len51, 0.5)*Math.pow(len52, 0.5)));
		double r2=crossSign(p5,p2,p4)*Math.acos((len52+len54-len24)/(2*Math.pow(len52, 0.5)*Math.pow(len54, 0.5)));
		double r3=crossSign(p5,p4,p3)*Math.acos((len54+len53-len34)/(2*Math.pow(len54, 0.5)*Math.pow(len53, 0.5)));
		double r4=crossSign(p5,p3,p1)*Math.acos((len53+len51-len31)/(2*Math.pow(len53, 0.5)*Math.pow(len51, 0.5)));

		// Example: for the center of a square, each side subtends π/2 with the same sign, so the
		// sum is 2π. The π threshold sits midway between the inside and outside values.
		double sum=r1+r2+r3+r4;
		// Inside: |sum| is 2π; outside: sum is 0.
		return Math.PI<Math.abs(sum);
	}

	private static double crossSign(PointF o,PointF a,PointF b){
		// Sign of the cross product (a−o)×(b−o): ±1 by the turn direction from a to b around o,
		// and 0 when the three points are collinear.
		return Math.signum((a.x-o.x)*(b.y-o.y)-(a.y-o.y)*(b.x-o.x));
	}




	/**
	 * 计算一个点是否在一个view里面，少用
	 */
	public static boolean calculatePoint(View v,PointF p) {
		// Rotation is read in degrees, which getNewPointWithDegree converts to radians. Uniform
		// scale is required because a single factor is applied to both axes.
		double mDegree=v.getRotation();
		if(v.getScaleX()!=v.getScaleY()){
			throw new RuntimeException("View's ScaleX does not equal ScaleY ");
		}
		double scale=v.getScaleX();
		PointF centerPoint=getCenterPoint(v);
		PointF lt=getNewPointWithDegree(
				getNewPointWithScale(getLTPoint(v),centerPoint,scale),
				centerPoint,
				mDegree);

		PointF lb=getNewPointWithDegree(
				getNewPointWithScale(getLBPoint(v),centerPoint,scale)
				,centerPoint,
				mDegree);

		PointF rt=getNewPointWithDegree(
				getNewPointWithScale(getRTPoint(v),centerPoint,scale)
				,centerPoint,
				mDegree);

		PointF rb=getNewPointWithDegree(
				getNewPointWithScale(getRBPoint(v),centerPoint,scale)
				,centerPoint,
				mDegree);
		// Arguments go in the order lt, lb, rt, rb, the same order calculateInRect uses, so the
		// p1→p2→p4→p3 walk stays around the edge.
		return calculatePoint(lt,lb,rt,rb,p);
	}

	/**
	 * Same scale-then-rotate pipeline as calculatePoint(View, PointF), but it returns the four
	 * transformed corners instead of testing a point.
	 */
	public static ViewLeftTopRightBottomRealPoint calculateViewRealPoint(View v) {
		ViewLeftTopRightBottomRealPoint myPoint=new ViewLeftTopRightBottomRealPoint();
		double mDegree=v.getRotation();
		if(v.getScaleX()!=v.getScaleY()){
			throw new RuntimeException("View's ScaleX does not equal ScaleY ");
		}
		double scale=v.getScaleX();
		PointF centerPoint=getCenterPoint(v);
		PointF lt=getNewPointWithDegree(
				getNewPointWithScale(getLTPoint(v),centerPoint,scale),
				centerPoint,
				mDegree);

		PointF lb=getNewPointWithDegree(
				getNewPointWithScale(getLBPoint(v),centerPoint,scale)
				,centerPoint,
				mDegree);

		PointF rt=getNewPointWithDegree(
				getNewPointWithScale(getRTPoint(v),centerPoint,scale)
				,centerPoint,
				mDegree);

		PointF rb=getNewPointWithDegree(
				getNewPointWithScale(getRBPoint(v),centerPoint,scale)
				,centerPoint,
				mDegree);
		myPoint.left_top=lt;
		myPoint.left_bottom=lb;
		myPoint.right_top=rt;
		myPoint.right_bottom=rb;
		return myPoint;
	}

	/**
	 * Corners come from getX/getY, which include translation, like getCenterPoint.
	 */
	public static PointF getLTPoint(View v){
		return new PointF(v.getX(),v.getY());
	}

	public static PointF getLBPoint(View v){
		return new PointF(v.getX(),v.getY()+v.getHeight());
	}

	public static PointF getRTPoint(View v){
		return new PointF(v.getX()+v.getWidth(),v.getY());
	}

	public static PointF getRBPoint(View v){
		return new PointF(v.getX()+v.getWidth(),v.getY()+v.getHeight());
	}



	/**
	 * Distance from the first pointer to the center. For example, a touch at (3,4) with center
	 * (0,0) gives 5.
	 */
	public static float diagonalLength(MotionEvent event,PointF centerPoint) {
		return (float) Math.hypot(
				event.getX(0) - centerPoint.x,
				event.getY(0) - centerPoint.y);
	}

	/**
	 * Plain Euclidean distance. For example, (0,0) to (6,8) gives 10.
	 */
	public static float distance4PointF(PointF pf1, PointF pf2) {
		float disX = pf2.x - pf1.x;
		float disY = pf2.y - pf1.y;
		return (float) Math.sqrt(disX * disX + disY * disY);
	}
}
