/*
 * A ScrollView used as one page with a fixed size and a page number. setPageDimension stores the
 * size and flags a change. onMeasure then measures the child at exactly that size only when the
 * size or the child has changed, and always reports the page size as its own measured dimension.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class PageView extends ScrollView {
    
	private int pageNumber;
	private boolean dimensionChanged;
	private int pageWidth;
	private int pageHeight;
	private View child;
	
	public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public void setPageDimension(int width, int height){
    	// Equal values leave the flag unset, so repeating the same size skips remeasuring.
    	if(this.pageWidth != width || this.pageHeight != height){
    		this.pageWidth = width;
    		this.pageHeight = height;
    		dimensionChanged = true;
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Remeasures on a size change or when the first child differs from the one last measured,
    	// including when it has been removed.
    	if(dimensionChanged || (getChildCount() == 0 && null != child) || child != getChildAt(0)){
        	int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
    		int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY);
    		
    		super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    		dimensionChanged = false;
    		
    		if(getChildCount() > 0){
    			child = getChildAt(0);
    		}else{
    			child = null;
    		}
    	}
    	
    	setMeasuredDimension(pageWidth, pageHeight);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	super.dispatchTouchEvent(ev);
    	
    	// Always reports the event as handled, so this view keeps receiving the rest of each
    	// gesture.
    	return true;
    }
}
