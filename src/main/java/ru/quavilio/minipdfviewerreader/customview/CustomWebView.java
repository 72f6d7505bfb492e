/*
 * A WebView that reports single-finger taps through TouchListener while keeping the WebView's own
 * touch handling. Each event goes to the WebView first. A down, move and up check then decides
 * whether the finger stayed within 10 pixels on both axes, and only then is onTap called on
 * release.
 */
package ru.quavilio.minipdfviewerreader.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    private long downTime;
    private long totalTime = 0;
    private float downX, downY;
    private boolean moved = false;
    private TouchListener touchListener;

    public CustomWebView(Context context, AttributeSet attributeSet) {
        super(wrapContext(context), attributeSet);
    }

    // Uses a fresh configuration context on API 21 and 22
    private static Context wrapContext(Context context) {
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            return context.createConfigurationContext(new Configuration());
        } else return context;
    }

    /**
     * Once moved is set it stays set until the next down, so a finger that drifts past 10 pixels
     * and comes back is still not a tap.
     */
    private boolean hasMoved(MotionEvent event) {
        return moved || Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);

        // Multi-finger events such as pinch zoom are skipped, and a view that is not clickable
        // never reports taps.
        if (event.getPointerCount() == 1 && isClickable()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    downTime = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                    moved = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    moved = hasMoved(event);
                    break;

                case MotionEvent.ACTION_UP:
                    totalTime += (System.currentTimeMillis() - downTime);
                    // Example: down at (100,100) and up at (106,108) is a tap; up at (100,112) is
                    // not.
                    if (!hasMoved(event)
                            && touchListener != null) {
                        touchListener.onTap();
                    }
                    break;
            }
        }

        // A clickable view claims the event even when the WebView did not, so it keeps getting the
        // move and up events this check needs.
        return result || isClickable();
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface TouchListener {
        void onTap();
    }
}
