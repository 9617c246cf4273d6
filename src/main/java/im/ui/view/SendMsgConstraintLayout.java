/*
 * ConstraintLayout subclass that adds no behaviour; both constructors only pass through to the
 * parent, so it can be inflated from layouts by name.
 */
package im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class SendMsgConstraintLayout extends ConstraintLayout {
    public SendMsgConstraintLayout(Context context) {
        super(context);
    }
    @SuppressLint("UseCompatLoadingForDrawables")
    public SendMsgConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
