package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Check box whose layout text is read in the language the user chose for the app.
 */
public class LanCheckBox extends AppCompatCheckBox {
    public LanCheckBox(Context context) {
        super(context);
    }

    public LanCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        LanButton.applyLanguageText(this, attrs);
    }

    public LanCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LanButton.applyLanguageText(this, attrs);
    }
}
