package ak.view;

import android.content.Context;
import android.util.AttributeSet;

import com.kyleduo.switchbutton.SwitchButton;

/**
 * The app's on/off switch of the settings screens: a SwitchButton, which can also be set without
 * animation (setCheckedImmediately) and without telling its listener (setCheckedImmediatelyNoEvent).
 */
public class AKSwitchBtn extends SwitchButton {
    public AKSwitchBtn(Context context) {
        super(context);
    }

    public AKSwitchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AKSwitchBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
