/*
 * LinearLayout subclass with no added behaviour; its constructors only forward to the parent for
 * code and XML inflation.
 */
package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SendMsgLineLayout extends LinearLayout {
    public SendMsgLineLayout(Context context) {
        super(context);
    }

    public SendMsgLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
