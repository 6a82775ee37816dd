/*
 * Adds a completion flag that subclasses set to true after handling ACTION_UP.
 */
package com.welvevia.kuaiqu.view.drawtool;

public abstract class EndDrawTool extends DrawTool{

	protected boolean drawDoneFlag = false;
	
    public void setDoneFlag(boolean flag){
        drawDoneFlag = flag; 
    }

	public boolean getDoneFlag(){
	    return drawDoneFlag;
	}	
}
