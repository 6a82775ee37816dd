/*
 * A ViewGroup that lets the user pick one child by touch, then drag it, or rotate and scale it
 * through a handle drawn at its top-right corner, or remove it through a handle at its top-left
 * corner. dispatchTouchEvent does the work. On ACTION_DOWN it hit-tests the handles and the
 * children and stores the selected index. On ACTION_MOVE it either relays the child out or changes
 * its rotation and scale. dispatchDraw draws the selected child's transformed border and both
 * handles. It also saves the handle centres and rectangles, which the next touch hit-tests
 * against. A drag also writes each child's position into its margins, which onLayout reads back.
 */
package com.dordenor.xiaodaomuyu.template.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dordenor.xiaodaomuyu.R;
import com.dordenor.xiaodaomuyu.template.utils.LogUtil;
import com.dordenor.xiaodaomuyu.template.utils.MathUtils;
import com.dordenor.xiaodaomuyu.template.utils.ViewUtils;
import com.dordenor.xiaodaomuyu.utils.L;

/**
 * Des:能够支持放大缩小、旋转的ViewGroup控件；
 * 主要重写几个实现方法：
 * onInterceptTouchEvent(MotionEvent ev),dispatchDraw(Canvas canvas),dispatchTouchEvent(MotionEvent event);
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomImgContainer extends ViewGroup {
    private static final String TAG = "CustomImgContainer";
    private Rect rect=new Rect();

    /**
     * Index of the child being edited; -1 means none. Set by a touch on a child in judgeStatus and
     * reset to -1 after a delete.
     */
    int selectedIndex=-1;//选中标记的第几个孩子

    //初始状态;拖动状态;旋转缩放状态
	/* 状态常量 */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_DRAG = 1;
    public static final int STATUS_ROTATE_ZOOM = 2;

    /* 缩放的最大最小倍数 */
    public static final float MAX_SCALE = 10.0F;
    public static final float MIN_SCALE = 0.3F;
    /* 默认角度和比例 */
    public static final float DEFAULT_DEGREE = 0;
    public static final float DEFAULT_SCALE = 1;

    //bitmap
    private int mRotateBitmapWidth;
    private int mRotateBitmapHeight;
    /**
     * The handle sizes come from the decoded icons, so the rotate handle's touch radius matches
     * the drawn bitmap.
     */
    private int mDeleteBitmapWidth;
    private int mDeleteBitmapHeight;
    Bitmap deleteBitmap;
    Bitmap rotateBitmap;
    RectF rotateRect;
    RectF deleteRect;

    /**
     * The rotation and scale of the selected child, reloaded from the child on every ACTION_DOWN
     * so that each gesture builds on the last one.
     */
    private float mDegree = DEFAULT_DEGREE;
    private float mScale = DEFAULT_SCALE;
    /* 当前模式：STATUS_INIT、STATUS_DRAG、STATUS_ROTATE_ZOOM */
    private int mStatus = STATUS_INIT;
    /* 上一次移动点、当前移动点、中心点坐标 */
    private PointF mPreMovePointF = new PointF();
    private PointF mCurMovePointF = new PointF();
    private PointF mCenterPoint = new PointF();

    /**
     * Distance from the child's centre to the touch point at the previous event. Each move scales
     * by the ratio of the new distance to this value, so the scaling is incremental.
     */
    private float lastLength;

    private boolean scaleFlag=true;

    Context context;

    public boolean isScaleFlag() {
        return scaleFlag;
    }

    public void setScaleFlag(boolean scaleFlag) {
        this.scaleFlag = scaleFlag;
    }


    public CustomImgContainer(Context context) {
        super(context);
        init(context);
    }
    public CustomImgContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomImgContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    /**
     * Turning edit mode on or off only changes whether the border and handles are drawn;
     * invalidate forces that redraw.
     */
    public void setIsEditMode(boolean tag){
        isEditMode=tag;
        invalidate();
    }

    /**
     * Runs from all three constructors, so both handle bitmaps are always decoded before the first
     * draw or touch.
     */
    private void init(Context context) {
        this.context=context;
        rotateBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.icon_rotate);
        deleteBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.icon_delete);
        mRotateBitmapWidth=rotateBitmap.getWidth();
        mRotateBitmapHeight=rotateBitmap.getHeight();
        mDeleteBitmapWidth=deleteBitmap.getWidth();
        mDeleteBitmapHeight=deleteBitmap.getHeight();
        rotateRect=new RectF();
        deleteRect=new RectF();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Children must be measured before the loop, because it reads getMeasuredWidth/Height.
        measureChildren(widthMeasureSpec, heightMeasureSpec);


        int cCount = getChildCount();

        int cWidth = 0;
        int cHeight = 0;

        ViewGroup.MarginLayoutParams cParams = null;

        // 子View群的高度
        int lHeight = 0;

        int rHeight = 0;

        // 子View群的宽度
        int tWidth = 0;

        int bWidth = 0;

        // Children are summed in both directions, as if stacked both across and down. Example: two
        // 100x50 children with margins of 10 on every side give a width of 2*(100+20)=240 and a
        // height of 2*(50+20)=140. This size is used only when the spec is not EXACTLY.
        for (int i = 0; i < cCount; i++) {
            View childView = getChildAt(i);
            cWidth = childView.getMeasuredWidth();
            cHeight = childView.getMeasuredHeight();
            // The cast works because the generateLayoutParams overrides give every child
            // MarginLayoutParams.
            cParams = (ViewGroup.MarginLayoutParams) childView
                    .getLayoutParams();

            // 累加所有子View的宽度和高度
            tWidth += cWidth + cParams.leftMargin + cParams.rightMargin;
            lHeight += cHeight + cParams.topMargin + cParams.bottomMargin;
        }

        width = Math.max(tWidth, bWidth);
        height = Math.max(lHeight, rHeight);

        setMeasuredDimension(
                (widthMode == MeasureSpec.EXACTLY) ? sizeWidth : width,
                (heightMode == MeasureSpec.EXACTLY) ? sizeHeight : height);
    }

    public double minLeft, maxRight, minTop, maxBottom;


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child is placed at its own leftMargin/topMargin with its measured size; the l/t/r/b
        // arguments and padding are not used. Because a drag writes the new position into the
        // margins, a later layout keeps dragged children where they were left.
        int cCount = getChildCount();
        int cWidth = 0;
        int cHeight = 0;
        ViewGroup.MarginLayoutParams cParams = null;

        int cl = 0, ct = 0, cr = 0, cb = 0;
        minLeft = 0;
        maxRight = 0;
        minTop = 0;
        maxBottom = 0;

        for (int i = 0; i < cCount; i++) {
            View childView = getChildAt(i);
            cWidth = childView.getMeasuredWidth();
            cHeight = childView.getMeasuredHeight();
            cParams = (ViewGroup.MarginLayoutParams) childView
                    .getLayoutParams();
            cl = cParams.leftMargin;
            ct = cParams.topMargin;
            cr = cl + cWidth;
            cb = cHeight + ct;
            childView.layout(cl, ct, cr, cb);
            // Tracks the union of the children's unrotated layout boxes. The first child seeds the
            // bounds and each later one only widens them.
            if (i == 0) {
                minLeft = cl;
                maxRight = cr;
                minTop = ct;
                maxBottom = cb;
            } else {
                minLeft = (minLeft - cl) > 0 ? cl : minLeft;
                minTop = (minTop - ct) > 0 ? ct : minTop;
                maxRight = (maxRight - cr) > 0 ? maxRight : cr;
                maxBottom = (maxBottom - cb) > 0 ? maxBottom : cb;
            }

        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the container.
        return new ViewGroup.MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(
            LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }
    //========================================================================
    public View getSelectedIndexView(){
        // With no selection this asks for index -1, for which getChildAt returns null.
        return getChildAt(getSelectedIndex());
    }
    public void setSelectedIndex(int i){
        selectedIndex=i;
    }
    public int getSelectedIndex(){
        return selectedIndex;
    }

    //=========================================================================

    boolean isMoved = false;
    PointF rotateCenter=new PointF();
    PointF deleteCenter=new PointF();

    /**
     * Offset from the touch point to the child's top-left at ACTION_DOWN, so a drag keeps the
     * grabbed spot under the finger. Example: left 50 and touch x 80 give deltaX 30; moving to x
     * 200 puts the left edge at 170.
     */
    private int deltaX;//移动的时候手指距离childview left的距离
    private int deltaY;

    /**
     * 判断当前status
     */
    private int judgeStatus(float eventX,float eventY){
        // The rotate handle is tested first, so it wins over a child lying under it. rotateCenter
        // is the corner saved by the last dispatchDraw. A touch closer to it than half the icon's
        // smaller side starts rotate/zoom. Otherwise the topmost child containing the point is
        // selected for dragging. A miss turns edit mode off but leaves selectedIndex as it was.
        int status = STATUS_INIT;
        //点击旋转缩放按钮
        PointF touchPoint=new PointF(eventX,eventY);
        PointF controlPointF=rotateCenter;
        float distanceToControl= MathUtils.distance4PointF(touchPoint, controlPointF);

        if (distanceToControl < Math.min(mRotateBitmapWidth/2,mRotateBitmapHeight/2)) {
            status = STATUS_ROTATE_ZOOM;
        }else {
            int mIndex=findTopChildInsideView((int)eventX,(int)eventY);
            if(mIndex==-1){
                isEditMode=false;
            }else{
                //点击到内部区域
                isEditMode=true;
                selectedIndex=mIndex;
                status=STATUS_DRAG;
            }
        }
        return status;
    }

    /**
     *
     *事件分发里面(dispatchTouchEvent)执行的顺序为:
     * dispatchTouchEvent ---> onInterceptTouchEvent ---> onTouchEvent
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // An empty container consumes nothing, so touches pass through to views behind it.
        if(getChildCount()==0){
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMoved=false;
                // 点击删除按钮
                if (isEditMode && selectedIndex!=-1 && ViewUtils.isInButton(event, deleteRect)) {
                    removeViewAt(selectedIndex);
                    selectedIndex=-1;//重置选中的项
                    isEditMode=false;
                    return false;
                }
                mStatus=judgeStatus(event.getX(),event.getY());
                // The centre, rotation, scale, grab offset and start distance are all captured at
                // ACTION_DOWN. The move branch computes everything relative to them.
                if(selectedIndex!=-1){

                    /* 计算中心点 */
                    mCenterPoint.set(MathUtils.getCenterPoint(getChildAt(selectedIndex)));
                    mDegree=getChildAt(selectedIndex).getRotation();
                    mScale=getChildAt(selectedIndex).getScaleX();

                    //计算deltaX和deltaY
                    deltaX=x-getChildAt(selectedIndex).getLeft();
                    deltaY=y-getChildAt(selectedIndex).getTop();

                    lastLength = MathUtils.diagonalLength(event, mCenterPoint);
                    mPreMovePointF.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                invalidate();
                mStatus = STATUS_INIT;
                // A tap without movement on a child still in edit mode is passed to the children
                // through super. A drag, or a tap off every child, is refused.
                if(isMoved||!isEditMode){
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Outside edit mode moves are refused. In edit mode they are consumed here and
                // never reach the children, because the case returns true without calling super.
                if(!isEditMode){
                    return false;
                }
                isMoved=true;
                if(mStatus==STATUS_DRAG){//移动
                    Rect r=ViewUtils.getRectInScreen(getChildAt(selectedIndex));
                    // Only the position changes; the width and height are copied from the child,
                    // so dragging never resizes it.
                    Rect newRect=new Rect(r);

                    newRect.left=x-deltaX;
                    newRect.top=y-deltaY;
                    newRect.right=newRect.left+getChildAt(selectedIndex).getWidth();
                    newRect.bottom=newRect.top+getChildAt(selectedIndex).getHeight();
                    //更新当前点击view的位置
                    getChildAt(selectedIndex).layout(newRect.left,newRect.top,newRect.right,newRect.bottom);


                    L.l("======move=======new rect left:"+newRect.left+"=====top:"+newRect.top
                            +"=====right:"+newRect.right+"===bottom:"+newRect.bottom);
                    L.l("=======move ======new width:"+getChildAt(selectedIndex).getWidth()+"======new height:"+getChildAt(selectedIndex).getHeight());
                    MarginLayoutParams ll= (MarginLayoutParams)getChildAt(selectedIndex).getLayoutParams();
                    // Saving the new corner as margins makes onLayout place the child at the same
                    // spot on the next layout pass.
                    ll.leftMargin=newRect.left;
                    ll.topMargin=newRect.top;
                    invalidate();

                }else if(mStatus==STATUS_ROTATE_ZOOM){//旋转缩放控制柄点击拖动
                    /**
                     * 因为旋转缩放都是基于手动旋转缩放图片之后的，后一次旋转缩放都是在前一次旋转缩放基础上来的，所以要考虑多种情况
                     *
                     * 场景1：放大点击控制柄-->拖动扩大一倍-->拖动之后放手-->以一倍的大小为基础，再次点击控制柄-->继续放大
                     * 场景2：旋转180度-->点击控制柄-->继续旋转
                     */
                    mCurMovePointF.set(event.getX(), event.getY());
                    double a, b, c, cosb;
                    // The child's current scale is read before the change, because the step ratio
                    // below multiplies it rather than replacing it.
                    float tempScale=getChildAt(selectedIndex).getScaleX();

                    /* 计算图片当前放大以及旋转的角度 */
                    float scale = MathUtils.diagonalLength(event, mCenterPoint) / lastLength;
                    // The per-move ratio is clamped to 0.3–10. Example: lastLength 200 and a new
                    // distance of 220 give 1.1; with a child scale of 2 the new scale is 2.2.
                    if (scale <= MIN_SCALE) {
                        scale = MIN_SCALE;
                    } else if (scale >= MAX_SCALE) {
                        scale = MAX_SCALE;
                    }

                    // Law of cosines on the triangle centre, previous point, current point gives
                    // the angle turned at the centre. Example: previous (100,0) and current
                    // (0,100) relative to the centre give a=c=100 and b≈141.42, so cosb=0 and the
                    // angle is 90°.
                    a = MathUtils.distance4PointF(mCenterPoint, mPreMovePointF);
                    b = MathUtils.distance4PointF(mPreMovePointF, mCurMovePointF);
                    c = MathUtils.distance4PointF(mCenterPoint, mCurMovePointF);
                    cosb = (a * a + c * c - b * b) / (2 * a * c);
                    // Rounding can push cosb slightly above 1 for tiny moves; clamping keeps acos
                    // from returning NaN.
                    if (cosb >= 1) {
                        cosb = 1f;
                    }

                    double radian = Math.acos(cosb);
                    float newDegree = (float) MathUtils.radianToDegree(radian);


                    PointF centerToProMove = new PointF(
                            mPreMovePointF.x - mCenterPoint.x, mPreMovePointF.y
                            - mCenterPoint.y);

                    PointF centerToCurMove = new PointF(mCurMovePointF.x
                            - mCenterPoint.x, mCurMovePointF.y - mCenterPoint.y);

                    /* 向量的叉乘 */
                    if (centerToProMove.x * centerToCurMove.y
                            - centerToProMove.y * centerToCurMove.x < 0) {
                        newDegree = -newDegree;
                    }
                    mDegree+=newDegree;//修改当前的旋转角度
                    mScale=scale*tempScale;//1.修改当前放大系数0.3-10倍

                    // The final scale is clamped a second time, because the clamped step times the
                    // child's old scale can still leave the 0.3–10 range.
                    if(mScale<=MIN_SCALE){
                        mScale=MIN_SCALE;
                    }else if(mScale>=MAX_SCALE){
                        mScale=MAX_SCALE;
                    }

                    // Taken again from this event, so the next move's ratio covers only the motion
                    // since now.
                    lastLength = MathUtils.diagonalLength(event, mCenterPoint);//更新上一次变化的长度值

                    //设置旋转角度、缩放倍数
                    getChildAt(selectedIndex).setRotation(mDegree);
                    getChildAt(selectedIndex).setScaleX(mScale);
                    getChildAt(selectedIndex).setScaleY(mScale);
                    invalidate();

                    MarginLayoutParams lp= (MarginLayoutParams)getChildAt(selectedIndex).getLayoutParams();
                    L.l("===========roate==========margin left:"+lp.leftMargin+"====margin right:"
                            +lp.rightMargin+"====margin top:"+lp.topMargin+"===margin bottom:"+lp.bottomMargin);
                    L.l("===========rotate width:"+getChildAt(selectedIndex).getWidth()+"=====height:"
                            +getChildAt(selectedIndex).getHeight());
                    L.l("=============rotate rotation:"+getChildAt(selectedIndex).getRotation()+
                            "======scale X:"+getChildAt(selectedIndex).getScaleX()+"=====scale Y:"+
                            getChildAt(selectedIndex).getScaleY());
                    L.l("=============rotate center pointer x:"+mCenterPoint.x+"=====y:"+mCenterPoint.y);

                    /*  重新拖动开始 */
                    mPreMovePointF.set(mCurMovePointF);
                }
                return true;
            default:
                break;
        }

        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /**
         * 如果返回ture则自己进行onToucjEvent()进行消费
         * 否则消费权交给DispatchTouchEvent;
         */
        switch (ev.getAction()) {
            // Never intercepts; all handling is done in dispatchTouchEvent before children see the
            // event.
            default:
                return false;
        }
    }

    /**
     * 给定坐标点从最上层开始查找包含该点的子View
     *
     * @param x
     * @param y
     * @return 找到的子View，没有则返回null
     */
   public View findTopChildUnder(int x, int y) {
        final int childCount = getChildCount();
        // Searches from the last child down, because later children are drawn on top, so the first
        // hit is the visible one. The test uses the unrotated, unscaled layout box.
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * The same top-down search as findTopChildUnder, but returns the index, or -1 if no child's
     * box holds the point.
     */
    public int findTopChildUnderIndex(int x, int y) {
        final int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 给定坐标点从最上层开始查找包含该点的子View
     *
     * @param point 坐标包装器
     * @return child的index下标，没有则返回-1
     */
    public int findTopChildInsideView(PointF point) {
        // The containment test is delegated to MathUtils.calculatePoint. This overload and the one
        // below are the ones judgeStatus uses to select children.
        final int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (MathUtils.calculatePoint(child, point)) {
                return i;
            }
        }
        return -1;
    }


    public int findTopChildInsideView(int x, int y) {
        final int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (MathUtils.calculatePoint(child, new PointF(x, y))) {
                return i;
            }
        }
        return -1;
    }
    /**
     * 是否处于编辑状态（显示选中child的边框和按钮）
     */
    private   boolean isEditMode=false;

    /**
     * 画图形;画边框和删除按钮
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the border and handles appear on top of them. A container
        // nested inside another CustomImgContainer draws no decoration.
        super.dispatchDraw(canvas);
        if(getParent()!=null&&getParent() instanceof CustomImgContainer){
            LogUtil.d("zzd","dispatchDraw====> getParent() != null");
        }else{
            LogUtil.d("zzd","selectedIndex:"+selectedIndex+", isEditMode:"+isEditMode);

            if(getSelectedIndex()!=-1&&isEditMode){

                Paint mPaint=new Paint();
                mPaint.setAntiAlias(true);
                mPaint.setColor(Color.RED);
                mPaint.setStrokeWidth(3.0F);
                mPaint.setStyle(Paint.Style.STROKE);
                View v = getChildAt(selectedIndex);
                PointF centerPoint = MathUtils.getCenterPoint(v);
                double scale = v.getScaleX();
                // Each corner is first scaled about the child's centre by its scaleX, then rotated
                // by its rotation, which gives where the corner appears on screen after the
                // transforms.
                PointF mLTPointNew = MathUtils.getNewPointWithDegree(MathUtils.getNewPointWithScale(MathUtils.getLTPoint(v), centerPoint, scale),
                        centerPoint, v.getRotation());
                PointF mLBPointNew = MathUtils.getNewPointWithDegree(MathUtils.getNewPointWithScale(MathUtils.getLBPoint(v), centerPoint, scale),
                        centerPoint, v.getRotation());
                PointF mRTPointNew = MathUtils.getNewPointWithDegree(MathUtils.getNewPointWithScale(MathUtils.getRTPoint(v), centerPoint, scale),
                        centerPoint, v.getRotation());
                PointF mRBPointNew =MathUtils.getNewPointWithDegree(MathUtils.getNewPointWithScale(MathUtils.getRBPoint(v), centerPoint, scale),
                        centerPoint, v.getRotation());
                Path mPath=new Path();
                mPath.reset();
                mPath.moveTo(mLTPointNew.x, mLTPointNew.y);
                mPath.lineTo(mRTPointNew.x, mRTPointNew.y);
                mPath.lineTo(mRBPointNew.x, mRBPointNew.y);
                mPath.lineTo(mLBPointNew.x, mLBPointNew.y);
                // The path returns to the top-left corner and draws the top edge once more, which
                // closes the outline.
                mPath.lineTo(mLTPointNew.x, mLTPointNew.y);
                mPath.lineTo(mRTPointNew.x, mRTPointNew.y);

                canvas.drawPath(mPath, mPaint);

                //右上角Rotate
                rotateCenter=mRTPointNew;
                rotateRect.left=(int)(rotateCenter.x-rotateBitmap.getWidth()/2);
                rotateRect.right=(int)(rotateCenter.x+rotateBitmap.getWidth()/2);
                rotateRect.top=(int)(rotateCenter.y-rotateBitmap.getHeight()/2);
                rotateRect.bottom=(int)(rotateCenter.y+rotateBitmap.getHeight()/2);
                canvas.drawBitmap(rotateBitmap,null,rotateRect,null);

                //左上角 删除
                deleteCenter=mLTPointNew;
                deleteRect.left=(int)(deleteCenter.x-deleteBitmap.getWidth()/2);
                deleteRect.right=(int)(deleteCenter.x+deleteBitmap.getWidth()/2);
                deleteRect.top=(int)(deleteCenter.y-deleteBitmap.getHeight()/2);
                deleteRect.bottom=(int)(deleteCenter.y+deleteBitmap.getHeight()/2);
                canvas.drawBitmap(deleteBitmap,null,deleteRect,null);

            }
        }

    }
}
