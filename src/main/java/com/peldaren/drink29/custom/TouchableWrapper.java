/*
 * Wraps its children and reports touch starts and ends to an optional listener. dispatchTouchEvent
 * calls onTouch on ACTION_DOWN and onRelease on ACTION_UP, and it fires no callback for other
 * actions such as MOVE or CANCEL. Every event is then passed on to the FrameLayout, so the
 * children receive touches as usual.
 */
package com.peldaren.drink29.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public TouchableWrapper(Context context) {
        super(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public TouchableWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnTouchListener mOnTouchListener;

    public void setTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mOnTouchListener != null) {
                    mOnTouchListener.onTouch();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mOnTouchListener != null) {
                    mOnTouchListener.onRelease();
                }
                break;
        }
        // Always runs after the callbacks, so the listener observes touches without consuming
        // them.
        return super.dispatchTouchEvent(event);
    }

    public interface OnTouchListener {

        void onTouch();

        void onRelease();
    }
}
