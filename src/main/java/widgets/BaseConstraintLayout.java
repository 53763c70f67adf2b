/*
 * Abstract ConstraintLayout that declares NestedScrollingParent3 without implementing its
 * callbacks, so concrete subclasses must. The constructor only forwards the context and attributes
 * to the superclass.
 */
package widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
    public static boolean initialized;

    protected BaseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
