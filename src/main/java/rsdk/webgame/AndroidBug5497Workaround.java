/*
 * Registers a global-layout listener on the first child of an activity's content frame. On each
 * layout the listener measures the window's visible frame and, when that height has changed, sets
 * the child's height: to the visible height when more than a quarter of the root view is covered,
 * otherwise back to the root height. The instance is reachable only through that listener.
 */
package rsdk.webgame;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

// Full-screen activities do not shrink for the soft keyboard: resize the content to the visible frame.
public class AndroidBug5497Workaround {
    private final View mChildOfContent;
    /**
     * Visible height at the last resize; it starts at 0, so the first layout always goes through
     * the resize.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Visible height of the window, which shrinks when the keyboard covers part of it.
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            // With a root of 2000 px and a visible height of 1200, 800 is hidden and 800 > 500, so
            // the height becomes 1200. With a visible height of 1800, only 200 is hidden, so the
            // height returns to 2000.
            if (usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4) {
                params.height = usableHeightNow;
            } else {
                params.height = usableHeightSansKeyboard;
            }
            // The layout this requests fires the listener again, but the visible height no longer
            // differs from the one stored below, so no second resize follows.
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
