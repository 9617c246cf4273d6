package im.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The app's plain dialog: a title, a message and one or two buttons. A button tap goes to the
 * listener given with the buttons, with the button as view, whose id is FIRST_BUTTON_ID or
 * SECOND_BUTTON_ID in the order the labels were given.
 */
public class CommonDialog extends Dialog {
    public static final int FIRST_BUTTON_ID = app.im.R.id.views_dialog_first_button;
    public static final int SECOND_BUTTON_ID = app.im.R.id.views_dialog_second_button;

    protected final TextView titleView;
    protected final TextView contentView;
    protected final EditText inputView;
    private final Button firstButton;
    private final Button secondButton;

    public CommonDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(app.im.R.layout.views_common_dialog);
        titleView = findViewById(app.im.R.id.views_dialog_title);
        contentView = findViewById(app.im.R.id.views_dialog_content);
        inputView = findViewById(app.im.R.id.views_dialog_input);
        firstButton = findViewById(FIRST_BUTTON_ID);
        secondButton = findViewById(SECOND_BUTTON_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8f);
            window.setAttributes(lp);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    public void setContent(int contentId) {
        contentView.setText(contentId);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows one button per label (the first two are used) and sends every tap to the listener;
     * the listener dismisses the dialog as it sees fit.
     */
    public void setButtons(int[] labels, View.OnClickListener listener) {
        Button[] buttons = {firstButton, secondButton};
        for (int i = 0; i < buttons.length; i++) {
            if (labels != null && i < labels.length) {
                buttons[i].setText(labels[i]);
                buttons[i].setVisibility(View.VISIBLE);
                buttons[i].setOnClickListener(listener);
            } else {
                buttons[i].setVisibility(View.GONE);
                buttons[i].setOnClickListener(null);
            }
        }
    }
}
