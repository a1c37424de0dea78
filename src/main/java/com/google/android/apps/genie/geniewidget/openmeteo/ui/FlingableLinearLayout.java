/*
 * A LinearLayout that scrolls horizontally, letting a drag pan its children and a quick release
 * fling them. onInterceptTouchEvent feeds touches to a MotionDetector until it classifies the
 * gesture, and onTouchEvent turns each horizontal move into scrollBy. onLayout decides whether the
 * content needs scrolling, and scrollTo clamps to a range widened by the two scroll margins. fling
 * and flingTo start a Scroller animation that computeScroll drives frame by frame.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.google.android.apps.genie.geniewidget.openmeteo.ui.MotionDetector.MotionIntent;

public class FlingableLinearLayout extends LinearLayout {

    public static enum FlingDirection { NONE, LEFT, RIGHT }
    
    public static interface OnFlingListener {
        /**
         * After fling body finished
         * @param scrollX - Horizontal distance that body scrolls
         * @param scrollY - Vertical distance that body scrolls
         */
        void onFlingFinished(int scrollX, int scrollY);
    }
    
    public static interface OnScrollListener {
        /**
         * After scroll body 
         * @param curX
         * @param curY
         * @param preX
         * @param preY
         */
        void onScrollChanged(int curX, int curY, int preX, int preY);
    }
    
    private OnFlingListener flingListener;
    private OnScrollListener scrollListener;
	
	private Scroller scroller;
	private MotionDetector motionDetector;
	/**
	 * Last finger x; each move scrolls by the difference from it, and it is first set when the
	 * gesture is classified as horizontal.
	 */
	private int preX;
	
	/**
	 * Recomputed on every layout; while false, scrollTo ignores calls and fling and flingTo do
	 * nothing.
	 */
	private boolean scrollable;
	
	private MotionIntent lastMotionIntent;
	/**
	 * True while a flingTo animation runs, so a touch-down does not abort it; a velocity fling
	 * clears it so the next touch-down stops that fling.
	 */
	private boolean isScrollMode;
	private int leftScrollMargin;
    private int rightScrollMargin;
	
	/**
	 * Set while the Scroller produces offsets so that computeScroll reports completion once, after
	 * the animation ends.
	 */
	private boolean notifyFlingFinished;
	
	public FlingableLinearLayout(Context context) {
		super(context);
		motionDetector = new MotionDetector(context);
		init();
	}

	public FlingableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		motionDetector = new MotionDetector(context);
		init();
	}
	
	private void init(){
		scroller = new Scroller(getContext());
	}
	
	public void setOnScrollListener(OnScrollListener listener){
	    scrollListener = listener;
	}
	
	public boolean isScrollable(){
	    return scrollable;
	}
	
	public boolean fling(){
	    // The range matches scrollTo's clamp: measured width 800, width 480 and margins 10 and 20
	    // allow scrollX from -10 to 340.
	    return fling(-leftScrollMargin, getMeasuredWidth() - getWidth() + rightScrollMargin);
	}
	
	private boolean fling(int leftEndPoint, int rightEndPoint) {
        boolean fling = false;
	    
	    // Only a gesture classified as a horizontal scroll can fling, and only when its release
	    // velocity passes the platform minimum fling velocity.
	    if (scrollable && MotionIntent.HORIZONTAL_SCROLL == lastMotionIntent) {
            int velocityX = getVelocityX();
            
            if (FlingDirection.NONE != getFlingDirection(velocityX)) {
                int scrollY = getScrollY();
                
                isScrollMode = false;
                // Velocity is negated because a finger moving right must lower scrollX; y stays
                // fixed because scrollY is both of its bounds.
                scroller.fling(getScrollX(), scrollY, -velocityX, 0, leftEndPoint, rightEndPoint, scrollY, scrollY);
                invalidate();
                
                fling = true;
            }
        }
	    
	    return fling;
	}
	
	/**
	 * Animates scrollX to x; the target is not clamped, and the frames skip the clamp because
	 * computeScroll calls super.scrollTo.
	 */
	public boolean flingTo(int x){
	    boolean fling = false;
        
        if (scrollable) {
            int scrollY = getScrollY();
            int scrollX = getScrollX();
            int dx = x - scrollX;
            isScrollMode = true;
            scroller.startScroll(scrollX, scrollY, dx, 0);
            invalidate();
            
            fling = true;
        }
        
        return fling;
	}
	
	private int getVelocityX(){
        VelocityTracker velocityTracker = motionDetector.getVelocityTracker();
        // Units of 1000 give pixels per second, the unit used by both the Scroller fling and the
        // minimum fling velocity.
        velocityTracker.computeCurrentVelocity(1000);
        
        int velocity = (int)velocityTracker.getXVelocity();
        // The detector is reset after reading, which discards the motion collected for this
        // gesture.
        motionDetector.reset();
        
        return velocity;
    }
	
	public FlingDirection getFlingDirection(){
	    int velocityX = getVelocityX();
	    return getFlingDirection(velocityX);
	}
	
	/**
	 * This method is used for determine liftoff gesture type.
	 * @return the fling direction
	 */
	private FlingDirection getFlingDirection(final int velocityX){
	    FlingDirection direction;
	    
	    if (MotionIntent.HORIZONTAL_SCROLL != lastMotionIntent) {
	        direction = FlingDirection.NONE;
	    } else if (Math.abs(velocityX) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
            if (velocityX > 0) {
                direction = FlingDirection.RIGHT;
            }else{
                direction = FlingDirection.LEFT;
            }
        } else {
            direction = FlingDirection.NONE;
        }
	    
	    return direction;
	}
	
	private void stopScroll(){
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}
	
	@Override
	public void computeScroll() {
		// While the animation runs, its x is applied with super.scrollTo, which skips the clamp
		// and the scrollable check; postInvalidate schedules the next frame.
		if (scroller.computeScrollOffset()) {
		    notifyFlingFinished = true;
			int curX = scroller.getCurrX();
			int curY = scroller.getCurrY();

			super.scrollTo(curX, getScrollY());
			postInvalidate();
		} else if (notifyFlingFinished) {
			notifyFlingFinished = false;
			if(null != flingListener) flingListener.onFlingFinished(getScrollX(), getScrollY());
		}
	}
	
	@Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if(null != scrollListener){
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (scrollable) {
            // Clamps x into the range from -leftScrollMargin to measuredWidth - width +
            // rightScrollMargin; scrollBy from dragging passes through here, so a drag stays in
            // the same range as a fling.
            int rightMostPosition = getMeasuredWidth() - getWidth() + rightScrollMargin;
            
            if (x < - leftScrollMargin) {
                x = - leftScrollMargin;
            } else if (x > rightMostPosition) {
                x = rightMostPosition;
            }
            
            super.scrollTo(x, y);
        }
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Touch-down stops a running velocity fling but not a flingTo animation, and resets
			// the intent to UNKNOWN so each gesture is classified afresh.
			if (!isScrollMode) {
				stopScroll();
			}
			
			motionDetector.start(ev);
		    lastMotionIntent = MotionIntent.UNKNOWN;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (lastMotionIntent == MotionIntent.UNKNOWN) {
				motionDetector.addMotionEvent(ev);
			    lastMotionIntent = motionDetector.detect();
			    
				// Returning true takes the rest of the gesture away from the children; preX
				// anchors the first drag delta to this event.
				if(MotionIntent.HORIZONTAL_SCROLL == lastMotionIntent){
				    preX = (int) ev.getX();
				    return true;
				}
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
		    motionDetector.reset();
		}
		
		return false;
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    boolean consumed = false;
	    
	    // Moves of a horizontal gesture scroll and also feed the detector, so the release velocity
	    // reflects the drag.
	    if (MotionIntent.HORIZONTAL_SCROLL == lastMotionIntent) {
	        consumed = true;
	        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
	            scrollInTouch(ev);
	            motionDetector.addMotionEvent(ev);
	        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
	            motionDetector.reset();
	        }
	    }
	    
		return consumed;
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        int contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth += getChildAt(i).getWidth();
        }
        
        // Example: two 300 px children with margins 10 and 20 give 630, which is scrollable in a
        // 480 px view but not in a 700 px one.
        scrollable = contentWidth + leftScrollMargin + rightScrollMargin > getWidth();
        
        // When everything fits, the content is pinned at the left-margin offset through
        // super.scrollTo, because this class's scrollTo would ignore the call.
        if (!scrollable) {
            super.scrollTo(-leftScrollMargin, getScrollY());
        }
    }
	
	private void scrollInTouch(MotionEvent ev) {
	    int curX = (int) ev.getX();
        // A finger moving right gives a positive delta, and scrolling by its negative makes the
        // content follow the finger.
        int incrementalDeltaX = curX - preX;
        doScrolling(incrementalDeltaX);
        preX = curX;   
    }
	
	private void doScrolling(int incrementalDeltaX) {
        scrollBy(-incrementalDeltaX, 0);
        invalidate();
    }
	
	/**
	 * The left margin for scrolling
	 * @param leftScrollMargin the left margin in pixels
	 */
	public void setLeftScrollMargin(int leftScrollMargin){
	    // Applies the margin at once by moving to -leftScrollMargin, the leftmost allowed
	    // position, without the scrollable check.
	    this.leftScrollMargin = leftScrollMargin;
	    super.scrollTo(-leftScrollMargin, getScrollY());
	}
	
	public void setRightScrollMargin(int rightScrollMargin){
        this.rightScrollMargin = rightScrollMargin;
    }
}
