package com.cyvevel.watch.gestures;

import android.app.Activity;
import android.view.MotionEvent;

import androidx.compose.material.ripple.n_2;
import androidx.wear.compose.foundation.f_2;

import swipe.SwipeBackHandler;

public class WatchSwipeBackActivity extends Activity {
    public SwipeBackHandler swipeBackHandler;

    // Lets the gesture callbacks fall back to the default touch dispatch.
    public static boolean dispatchToSuper(WatchSwipeBackActivity activity, MotionEvent event) {
        return activity.superDispatchTouchEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event)
    {
        if (this.swipeBackHandler == null) {
            // Created on the first touch event and reused, so one handler tracks the whole
            // gesture.
            this.swipeBackHandler = new SwipeBackHandler(this);
        }
        // The swipe-back gesture uses a quarter of the window width as its threshold.
        float width = getWindow().getDecorView().getWidth();
        // A 400-pixel window gives a 100-pixel threshold; before layout, width and threshold are
        // 0.
        return swipeBackHandler.handle(event,width * 0.25F, new f_2(1, this), new n_2(10, this));
    }

    private boolean superDispatchTouchEvent(MotionEvent event) {
        // Calls the default dispatch directly, skipping the handler.
        return super.dispatchTouchEvent(event);
    }
}
