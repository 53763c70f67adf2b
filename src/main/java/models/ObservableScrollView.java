/*
 * A HorizontalScrollView that reports each change in scroll position to one optional
 * ScrollListener, after the base class has handled it.
 */
package models;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView {
    public ScrollListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
        this.scrollListener = null;
    }

    // Forwards every scroll change to the registered listener, if any
    @Override
    public void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // The field is read once into a local, so the null check and the call use the same
        // listener.
        ScrollListener scrollListener = this.scrollListener;
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    /**
     * Replaces any previous listener; passing null stops notifications.
     */
    public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }
}
