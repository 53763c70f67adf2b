/*
 * Callback that receives the ObservableScrollView and its new and previous scroll coordinates.
 */
package models;

public interface ScrollListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
