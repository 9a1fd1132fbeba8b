/*
 * A FrameLayout whose touch interception can be forced on: while SetSkipTouch(true) is in effect,
 * every touch event is claimed by this layout rather than passed to its children.
 */
package jp.pelleria.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchSkippableFrameLayout extends FrameLayout {

    private boolean isSkipEnable = false;

    public TouchSkippableFrameLayout(Context context) {
        super(context);
    }

    /**
     * タッチをインターセプトしても処理を進行させることができる。
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        if( this.isSkipEnable ){
            // The base call still runs for its own handling, but its answer is dropped in favour
            // of true.
            super.onInterceptTouchEvent(ev);
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void SetSkipTouch(boolean isEnable){
        this.isSkipEnable = isEnable;
    }
}
