/*
 * A sliding pane layout whose interception of touch events can be switched off, so touches reach
 * the child views instead of dragging the pane.
 */
package com.weltefen.utiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

@SuppressLint("ClickableViewAccessibility")
public class MySliding extends SlidingPaneLayout {

    private boolean shouldSwipe = true;

    public MySliding(Context context) {
        super(context);
    }

    public MySliding(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySliding(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepta = false;
        try{
        	// When swiping is disabled this returns false, and an exception from the parent's
        	// handling is also turned into false.
        	if (shouldSwipe) intercepta = super.onInterceptTouchEvent(ev);
        	else intercepta =  shouldSwipe;
        }catch (Exception error){
        	intercepta = false;
        }
        return intercepta; 
    }

	public void setShouldSwipe(boolean shouldSwipe){
        this.shouldSwipe	= shouldSwipe;
    }

}
