package widgets;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.F_2;

public abstract class BaseConstraintLayout extends ConstraintLayout implements F_2 {
    /**
     * This flag is static, so one value is shared by every subclass and instance.
     */
    public static boolean initialized;

    protected BaseConstraintLayout() {
        super(null, null);
    }
}
