/*
 * Installs on a WebView a touch listener that counts the moments a third pointer goes down and
 * calls the callback on the fifth such event in a row. The count and the last event time live in
 * the anonymous listener, one pair for each call. The listener always returns false, so the
 * WebView still gets every touch.
 */
package rsdk.webgame;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

// Hidden switch: five taps with three or more fingers, each within two seconds of the one before.
public class HandlingEventsImple {
    private static final int TAPS = 5;
    private static final int FINGERS = 3;
    private static final long INTERVAL = 2000;

    public interface HandlingEventsCallback {
        void handlingEventsListener();
    }

    public static void setHandlingEventsOnClickListener(Activity activity, WebView webView,
                                                        final HandlingEventsCallback callback) {
        webView.setOnTouchListener(new View.OnTouchListener() {
            private int count;
            private long lastTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_POINTER_DOWN with exactly three pointers is the moment the third finger
                // lands, so each three-finger tap counts once, whatever fingers follow.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == FINGERS) {
                    // A gap over INTERVAL restarts the count at 1. Taps at 1000, 2000, 3000 and
                    // 4000 ms count 1 to 4; a tap at 7000 comes 3000 ms later, so the count is
                    // back to 1.
                    count = event.getEventTime() - lastTime <= INTERVAL ? count + 1 : 1;
                    lastTime = event.getEventTime();
                    if (count == TAPS) {
                        // Reset so that a sixth tap starts a new round instead of counting 6.
                        count = 0;
                        callback.handlingEventsListener();
                    }
                }
                // The game keeps all its input.
                return false;
            }
        });
    }
}
