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

    /**
     * While swiping is disabled, the pane never takes the touch stream, so child views receive
     * every touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean e = false;
        try{
        	if (shouldSwipe) e = super.onInterceptTouchEvent(ev);
        	else e =  shouldSwipe;
        }catch (Exception error){
        	e = false;
        }
        return e; 
    }

	public void setShouldSwipe(boolean shouldSwipe){
        this.shouldSwipe	= shouldSwipe;
    }

}
