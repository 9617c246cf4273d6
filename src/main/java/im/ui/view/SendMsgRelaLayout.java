/*
 * RelativeLayout subclass that adds no behaviour; both constructors forward to the parent, and the
 * two-argument one allows inflation from XML layouts.
 */
package im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SendMsgRelaLayout extends RelativeLayout {
    public SendMsgRelaLayout(Context context) {
        super(context);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public SendMsgRelaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
