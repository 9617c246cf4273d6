package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The country row of a phone number form: a label and the chosen country, shown as
 * "Name(+code)". Tapping it is left to the screen, which opens the country picker and sets the
 * result here.
 */
public class CountryRelativeLayout extends RelativeLayout {
    private TextView currentText;

    public CountryRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(app.im.R.layout.views_country_layout, this, true);
        currentText = findViewById(app.im.R.id.views_country_current);
    }

    /** The chosen country as shown, for example "China(+86)". */
    public void setmCountryCurrentText(String text) {
        currentText.setText(text);
    }

    /**
     * The calling code of the chosen country, without "+": the digits in the last brackets of
     * the shown text ("China(+86)" gives "86").
     */
    public String getCountryCode() {
        String text = currentText.getText().toString();
        int open = Math.max(text.lastIndexOf('('), text.lastIndexOf('\uff08'));
        int close = Math.max(text.lastIndexOf(')'), text.lastIndexOf('\uff09'));
        if (open < 0 || close <= open) {
            return "";
        }
        return text.substring(open + 1, close).replace("+", "").trim();
    }
}
