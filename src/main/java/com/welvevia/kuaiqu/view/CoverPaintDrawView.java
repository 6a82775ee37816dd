/*
 * Lets the user draw on top of a background bitmap, keeps finished shapes for undo and redo, and
 * lets rectangle shapes be moved, resized or deleted by touch. A static action tag, set by touches
 * and the public undo, redo and clear calls, tells onDraw which path to take. Tag 0 draws live
 * input from the current tool, tags 1 and 2 undo or redo, and tags 3 to 5 repaint the stored
 * shapes. Finished shapes are painted into currentBackgroundBitmap, and reDrawBitmap or
 * reDrawBigBitmap paint them again and save the result.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dordenor.xiaodaomuyu.utils.BitmapUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.utils.L;
import com.dordenor.xiaodaomuyu.template.utils.MathUtils;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;
import com.welvevia.kuaiqu.view.drawtool.EndDrawTool;
import com.welvevia.kuaiqu.view.drawtool.MyPaint;
import com.welvevia.kuaiqu.view.drawtool.PenDrawTool;
import com.welvevia.kuaiqu.view.drawtool.RectDrawTool;

import java.util.ArrayList;

public class CoverPaintDrawView extends AbstractDrawView {

	private DrawTool mDrawTool;
	
	private Context mContext;
	
	private Handler handler;
	
	/**
	 * Static, so every instance of this view shares one action state. It stays at 3, 4 or 5 from
	 * an ACTION_DOWN until the next ACTION_DOWN.
	 */
	private static int mActionTag = 0;
	
	/**
	 * Index into allDrawToolsList of the shape grabbed on ACTION_DOWN, or -1 when no shape was
	 * hit.
	 */
	private int indexDrawTool = -1;
	
	/**
	 * Finished shapes in paint order, with the last one on top. leftDrawToolsList is a stack of
	 * undone shapes that redo pops from its end.
	 */
	private ArrayList<DrawTool> allDrawToolsList = new ArrayList<DrawTool>();
	private ArrayList<DrawTool> leftDrawToolsList = new ArrayList<DrawTool>();
	
	public CoverPaintDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mDrawTool = DrawToolFactory.createDrawTool(context, KuaiquConfig.getDrawToolStyle(context));
	}

	public void setDrawToolColor(int color) {
		mDrawTool.paint.setColor(color);
		// Paint.setColor replaces the alpha channel as well, so the saved alpha is applied again
		// afterwards.
		mDrawTool.paint.setAlpha(KuaiquConfig.getDrawToolAlpha(mContext));
		KuaiquConfig.setDrawToolColor(mContext, color);
	}
	public ArrayList<DrawTool> getAllDrawToolsList(){
		return allDrawToolsList;
	}
	
	public void setDrawToolStrokeWidth(float pensize) {
		mDrawTool.paint.setStrokeWidth(pensize);
		KuaiquConfig.setDrawToolPensize(mContext, (int)pensize);
	}
	public void addDefaultRepaintVideoDrawTool(){
		RectDrawTool drawTool = (RectDrawTool) DrawToolFactory.createDrawTool(
				mContext, 7);
		
		drawTool.startX = 50.0F;
		drawTool.startY = 50.0F;
		drawTool.endX = 450.0F;
		drawTool.endY = 230.0F;
		drawTool.setDoneFlag(true);
		allDrawToolsList.add(drawTool);
		mActionTag = 3;
		L.l("======draw first rect=======");
		invalidate();
	} 
	public void addDefaultCropVideoDrawTool(){
		RectDrawTool drawTool = (RectDrawTool) DrawToolFactory.createDrawTool(
				mContext, 8);
		
		drawTool.startX = 100.0F;
		drawTool.startY = 100.0F;
		// With mWidth 1080 and mHeight 1920, the box spans from 100,100 to 880,1280.
		drawTool.endX = mWidth - 2*drawTool.startX;
		drawTool.endY = mHeight*2/3;
		drawTool.setDoneFlag(true);
		allDrawToolsList.add(drawTool);
		mActionTag = 3;
		L.l("======draw first rect=======" + mHeight);
		invalidate();
	}
	public void setDrawToolAlpha(int alpha) {
		mDrawTool.paint.setAlpha(alpha);
		KuaiquConfig.setDrawToolAlpha(mContext, alpha);
	}

	public void setDrawToolFill() {
		mDrawTool.paint.setStyle(Paint.Style.FILL);
	}

	public void setDrawTool(DrawTool tool) {
		
		mDrawTool = tool;
		// The tool's margins come from where the bitmap sits in the view. setBackgroundBitmap
		// refreshes them whenever that position changes.
		mDrawTool.canvasMarginLeft = currentDrawPoint.x;
		mDrawTool.canvasMarginTop = currentDrawPoint.y;
	}
	public boolean reDrawBitmap(String path,String name){
		boolean flag = false;
		
		if(currentBackgroundBitmap!=null){
			Canvas canvas = new Canvas(currentBackgroundBitmap);
				
			// Paints every stored shape permanently into the displayed bitmap before saving.
			// Returns false without saving when there is no bitmap.
			for(int i = 0;i < allDrawToolsList.size();i++){
				
				DrawTool drawTool = allDrawToolsList.get(i);
				drawTool.drawTool(canvas);
				}
			flag = BitmapUtil.saveBitmap(currentBackgroundBitmap, path, name);
		}
		return flag;
	}
	/**
	 * original type undraw image reDraw
	 * @param path
	 * @param name
	 * @return
	 */
	public boolean reDrawBigBitmap(String path,String name){
		boolean flag = false;
		if(mBackgroundBitmap!=null){
				Canvas canvas = new Canvas(mBackgroundBitmap);
				// zoom
				
				ArrayList<DrawTool> allDrawToolsList_temp = new ArrayList<DrawTool>();
				// Shapes are changed in place, so afterwards their coordinates and stroke widths
				// are in full-size bitmap units. For example, with mBitmapScale 0.5 the factor is
				// 2, so startX 100 becomes 200 and stroke width 4 becomes 8.
				for(int i = 0;i < allDrawToolsList.size();i++){
					DrawTool drawTool = allDrawToolsList.get(i);
					if(drawTool instanceof PenDrawTool){
						drawTool.paint.setStrokeWidth(
								drawTool.paint.getStrokeWidth()*(1/mBitmapScale)
									);
						Path mPath =((PenDrawTool) drawTool).getPath();
						Path newPath=new Path();
						Matrix matrix = new Matrix();
						matrix.postScale(1/mBitmapScale, 1/mBitmapScale);
						mPath.transform(matrix, newPath);
						((PenDrawTool) drawTool).setPath(newPath);
					}else{
						drawTool.paint.setStrokeWidth(
								drawTool.paint.getStrokeWidth()*(1/mBitmapScale)
									);
						drawTool.startX = drawTool.startX*(1/mBitmapScale);
						drawTool.startY = drawTool.startY*(1/mBitmapScale);
						drawTool.endX = drawTool.endX*(1/mBitmapScale);
						drawTool.endY = drawTool.endY*(1/mBitmapScale);
					}
					
					drawTool.drawTool(canvas);
					}
				flag = BitmapUtil.saveBitmap(mBackgroundBitmap, path, name);
		}
		return flag;
	}
	@Override
	public void setBackgroundBitmap(Bitmap bitmap, SHOW_TYPE needScale,POSITION position) {
		// The super call runs first because it updates currentDrawPoint, which the tool's margins
		// copy.
		super.setBackgroundBitmap(bitmap, needScale, position);
		mDrawTool.canvasMarginLeft = currentDrawPoint.x;
		mDrawTool.canvasMarginTop = currentDrawPoint.y;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		L.l("====draw action tag:" + mActionTag);
		// Tags 3 to 5 only repaint the stored shapes and leave the tag unchanged. Tags 1 and 2
		// reset the tag to 0 inside rebackDraw.
		if(mActionTag == 0){
			HandWriting(canvas);
		}else if(mActionTag == 1 || mActionTag == 2 ){//reback redraw
			rebackDraw(canvas,mActionTag);
		}else if(mActionTag == 3 ||mActionTag == 4 ||mActionTag == 5 ){
			rebackDraw(canvas,mActionTag);
		}
		
	}
	public void setRebackDraw(boolean isReback){
		if(isReback){
			mActionTag = 1;
		}else{
			mActionTag = 2;
		}
		invalidate();
		
	}
	/**
	 * clear Draw
	 */
	public void clearDrawTool(){
		// Tag 1 with both lists empty takes the empty branch of rebackDraw, which just resets the
		// tag to 0.
		mActionTag = 1;
		allDrawToolsList.clear();
		leftDrawToolsList.clear();
		invalidate();
	}
	
	/**
	 * Draws the bitmap into the view first. It then applies the undo, redo or repaint step and
	 * paints the remaining shapes onto the bitmap itself.
	 */
	private void rebackDraw(Canvas canvas , int actionTag){
		caculateBitmapScale(currentType);
		if(currentBackgroundBitmap!=null){
			canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x,
					currentDrawPoint.y, mPaint);
			if(actionTag == 1){
				if(allDrawToolsList.size()>0){
					int listSize = allDrawToolsList.size();
					// Undo moves the last shape to the redo stack, then paints the shapes that
					// remain.
					DrawTool tempTool = allDrawToolsList.get(listSize-1);
					if(tempTool!=null){
						leftDrawToolsList.add(tempTool);
						allDrawToolsList.remove((listSize-1));
					}
					for(int i = 0;i < allDrawToolsList.size();i++){
						
						DrawTool drawTool = allDrawToolsList.get(i);
						
						Canvas canvas1 = new Canvas(currentBackgroundBitmap);
						drawTool.drawTool(canvas1);
					}
				}else{
					allDrawToolsList.clear();
				}
				mActionTag = 0;
			}else if(actionTag == 2){
				if(leftDrawToolsList.size()>0){
					int listSize = leftDrawToolsList.size();
					DrawTool tempTool = leftDrawToolsList.get(listSize-1);
					if(tempTool!=null){
						// Redo puts a shape back at its recorded layerIndex when the list is long
						// enough, and appends it otherwise. For example, layerIndex 1 with a list
						// size of 3 inserts it at position 1, while layerIndex 5 with a size of 3
						// appends it at position 3.
						if(tempTool.layerIndex > allDrawToolsList.size()){
							allDrawToolsList.add(tempTool);
						}else{
							allDrawToolsList.add(tempTool.layerIndex,tempTool);
						}
						leftDrawToolsList.remove((listSize-1));
					}
				}else{
					leftDrawToolsList.clear();
				}
				if(allDrawToolsList.size()>0){
					for(int i = 0;i < allDrawToolsList.size();i++){
						
						DrawTool drawTool = allDrawToolsList.get(i);
						Canvas canvas1 = new Canvas(currentBackgroundBitmap);
						drawTool.drawTool(canvas1);
					}
				}
				mActionTag = 0;
			}else if(actionTag == 3||actionTag == 4 ||actionTag == 5){
				if(allDrawToolsList.size()>0){
					for(int i = 0;i < allDrawToolsList.size();i++){
						
						DrawTool drawTool = allDrawToolsList.get(i);
						Canvas canvas1 = new Canvas(currentBackgroundBitmap);
						drawTool.drawTool(canvas1);
					}
				}else{
					allDrawToolsList.clear();
				}
			}
		}
	}
	
	/**
	 * Expects the current tool to be an EndDrawTool. When its done flag is set, the stroke is
	 * painted permanently into the bitmap and the flag is cleared. Otherwise it is drawn only as a
	 * preview on the view canvas, clipped to the bitmap's bounds.
	 */
	private void HandWriting(Canvas allcanvas){
		if(currentBackgroundBitmap!=null){
			if(((EndDrawTool)mDrawTool).getDoneFlag()){
				allcanvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x,
						currentDrawPoint.y, mPaint);
				Canvas canvas = new Canvas(currentBackgroundBitmap);
				mDrawTool.drawTool(canvas);
				((EndDrawTool)mDrawTool).setDoneFlag(false);
			}else{
				allcanvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x,
						currentDrawPoint.y, mPaint);
				allcanvas.clipRect(new Rect(currentDrawPoint.x, currentDrawPoint.y,
						currentBackgroundBitmap.getWidth() + currentDrawPoint.x,
						currentDrawPoint.y + currentBackgroundBitmap.getHeight()));
				mDrawTool.drawTool(allcanvas);
			}
		}
		
	}
	
	/**
	 * Hit test for the delete handle. It is a square of side twice the circle radius, centred on
	 * the rectangle's top-right corner. For example, a rectangle from 50,50 to 450,230 with radius
	 * 20 gives the area 430 to 470 across and 30 to 70 down. Shapes are scanned from the top down,
	 * so the topmost hit wins.
	 */
	private int isInRightTopCircle(MotionEvent event) {
		if(allDrawToolsList.size()>0){
        	for(int i = allDrawToolsList.size()-1;i >-1 ;i--){
				DrawTool drawTool = allDrawToolsList.get(i);
				float endX = Math.max(drawTool.startX, drawTool.endX);
				float startY = Math.min(drawTool.startY, drawTool.endY);
				if(drawTool instanceof RectDrawTool){
					float startX = endX - ((RectDrawTool)drawTool).getCircleRadius();
					float sstartY = startY - ((RectDrawTool)drawTool).getCircleRadius();
					float eendX = endX + ((RectDrawTool)drawTool).getCircleRadius();
					float eendY = startY + ((RectDrawTool)drawTool).getCircleRadius();
					// Touch points are in view coordinates and shapes are in bitmap coordinates,
					// so the bitmap's offset is subtracted.
					float eventx = event.getX() - currentDrawPoint.x;
					float eventy = event.getY() - currentDrawPoint.y;
					 
					boolean inRectBoolean = MathUtils.calculateInRect(
			                  new RectF(startX, sstartY, eendX, eendY), new PointF(eventx, eventy));
					if(inRectBoolean){
						return i;
					}
				}
				
			}
        }
        return -1;
	}
	/**
	 * The same test as isInRightTopCircle, but centred on the bottom-right corner, which is the
	 * resize handle.
	 */
	private int isInRightCircle(MotionEvent event) {
		if(allDrawToolsList.size()>0){
        	for(int i = allDrawToolsList.size()-1;i >-1 ;i--){
				DrawTool drawTool = allDrawToolsList.get(i);
				float endX = Math.max(drawTool.startX, drawTool.endX);
				float endY = Math.max(drawTool.startY, drawTool.endY);
				if(drawTool instanceof RectDrawTool){
					float startX = endX - ((RectDrawTool)drawTool).getCircleRadius();
					float sstartY = endY - ((RectDrawTool)drawTool).getCircleRadius();
					float eendX = endX + ((RectDrawTool)drawTool).getCircleRadius();
					float eendY = endY + ((RectDrawTool)drawTool).getCircleRadius();
					float eventx = event.getX() - currentDrawPoint.x;
					float eventy = event.getY() - currentDrawPoint.y;
					 
					boolean inRectBoolean = MathUtils.calculateInRect(
			                  new RectF(startX, sstartY, eendX, eendY), new PointF(eventx, eventy));
					if(inRectBoolean){
						return i;
					}
				}
				
			}
        }
        return -1;
	    }
	/**
	 * Tests the bounding box of any shape type, with the corners put in order first, so shapes
	 * dragged in any direction still match.
	 */
	private int isInRect(MotionEvent event) {
		L.l("=============count:"+allDrawToolsList.size()
					+ "====x:" + event.getX()
					+ "====y:" + event.getY());
        if(allDrawToolsList.size()>0){
        	for(int i = allDrawToolsList.size()-1;i >-1 ;i--){
				DrawTool drawTool = allDrawToolsList.get(i);
				float startX = Math.min(drawTool.startX, drawTool.endX);
				float startY = Math.min(drawTool.startY, drawTool.endY);
				float endX = Math.max(drawTool.startX, drawTool.endX);
				float endY = Math.max(drawTool.startY, drawTool.endY);
				float eventx = event.getX() - currentDrawPoint.x;
				float eventy = event.getY() - currentDrawPoint.y;
				 
				boolean inRectBoolean = MathUtils.calculateInRect(
		                  new RectF(startX, startY, endX, endY), new PointF(eventx, eventy));
				if(inRectBoolean){
					return i;
				}
			}
        }
        return -1;
	    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Handles are checked before the body, so a touch on a corner circle resizes or deletes
		// the shape rather than moving it.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			indexDrawTool = isInRightTopCircle(event);
			if(indexDrawTool>-1){
				mActionTag = 5;
			}else{
				indexDrawTool = isInRightCircle(event);
				if(indexDrawTool>-1){
					mActionTag = 4;
				}else{
					indexDrawTool = isInRect(event);
					if(indexDrawTool>-1){
						mActionTag = 3;
					}else{
						mActionTag = 0;
					}
				}
			}
		}
		if(mActionTag == 3){
			if(indexDrawTool>-1){
				DrawTool drawTool = allDrawToolsList.get(indexDrawTool);
				drawTool.moveDrawTool(event.getX(), event.getY(), 
						event);
				allDrawToolsList.remove(indexDrawTool);
				// Removing and putting back at the same index keeps the shape's place in the paint
				// order.
				allDrawToolsList.add(indexDrawTool,drawTool);
			}
			
		}else if(mActionTag == 4){
	
			if(indexDrawTool>-1){
				DrawTool drawTool = allDrawToolsList.get(indexDrawTool);
				if(drawTool instanceof RectDrawTool){
					
					// Passes the box with its corners in order, so updateDrawTool sees top-left
					// and bottom-right whatever the drag direction was.
					float startX = Math.min(drawTool.startX, drawTool.endX);
					float startY = Math.min(drawTool.startY, drawTool.endY);
					float endX = Math.max(drawTool.startX, drawTool.endX);
					float endY = Math.max(drawTool.startY, drawTool.endY);
					((RectDrawTool)drawTool).updateDrawTool(startX,startY ,endX, endY, event.getX(), event.getY(), 
							event);
					allDrawToolsList.remove(indexDrawTool);
					allDrawToolsList.add(indexDrawTool,drawTool);
				}
				L.l("=========is 4=====is index:" + indexDrawTool);
			}
			
		}else if(mActionTag == 5){
			L.l("=========is 5====is index:" + indexDrawTool);
			if(indexDrawTool>-1){
				// Resets the index after removing, so later MOVE or UP events in the same gesture
				// cannot delete another shape.
				if(allDrawToolsList.size() > indexDrawTool){
					allDrawToolsList.remove(indexDrawTool);
					indexDrawTool = -1;
					L.l("=========is 5=1===is size:" + allDrawToolsList.size());
				}
			}
		}else{
			// Any other tag feeds the touch to the current tool as a stroke in progress.
			mDrawTool.setDrawPoint(event.getX() , event.getY(), event);
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				try {
					// On ACTION_UP a copy of the tool is stored. Giving the copy its own MyPaint
					// means later colour, width or alpha changes on mDrawTool's paint do not reach
					// finished shapes.
					DrawTool cloneTool = (DrawTool) mDrawTool.clone();
					cloneTool.paint = new MyPaint();
					cloneTool.paint.setStyle(mDrawTool.paint.getStyle());
					cloneTool.paint.setAntiAlias(true);
					cloneTool.paint.setColor(mDrawTool.paint.getColor());
					cloneTool.paint.setAlpha(mDrawTool.paint.getAlpha());
					cloneTool.paint.setStrokeWidth(mDrawTool.paint.getStrokeWidth());
					cloneTool.paint.setStrokeJoin(Paint.Join.ROUND);    // 设置外边缘
					cloneTool.paint.setStrokeCap(Paint.Cap.ROUND); 
					// Counts undone shapes as well, so the index records the place the shape had
					// when it was created. For example, with 2 stored and 1 undone it is 3.
					cloneTool.layerIndex = allDrawToolsList.size()+leftDrawToolsList.size();
					allDrawToolsList.add(cloneTool);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
		invalidate();
		// Returns true so the view keeps receiving the MOVE and UP events of the gesture.
		return true;
	}

}
