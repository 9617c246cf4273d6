package im.ui.view;

import ak.im.utils.LocaleManager;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.util.Locale;

/**
 * Button whose layout text is read in the language the user chose for the app.
 */
public class LanButton extends AppCompatButton {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public LanButton(Context context) {
        super(context);
    }

    public LanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyLanguageText(this, attrs);
    }

    public LanButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLanguageText(this, attrs);
    }

    /**
     * Sets the view's text again from the string resource its layout names, resolved in the
     * app's chosen language. Literal texts and views without a text attribute are left as they are.
     */
    static void applyLanguageText(TextView view, AttributeSet attrs) {
        if (attrs == null || view.isInEditMode()) {
            return;
        }
        int textId = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
        if (textId == 0) {
            return;
        }
        Context context = view.getContext();
        Locale locale = LocaleManager.getInstance(context).getCurrentLocale();
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        try {
            view.setText(context.createConfigurationContext(config).getResources().getText(textId));
        } catch (RuntimeException e) {
            // A resource that is not a string keeps the text the layout gave.
        }
    }
}
