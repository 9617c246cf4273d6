/*
 * Base for screens built on a 3x3 PatternView. onCreate sets the layout through
 * setBasePatternLayout, which subclasses may override, and then looks up the message text, pattern
 * view and cancel button. Subclasses implement onPatternDetected and confirmed, using
 * getPatternCode to turn the drawn cells into digits and showErrorHint to flag a wrong input.
 */
package ak.im.ui.activity.lock;

import app.im.R;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;
import com.eftimoff.patternview.cells.Cell;

import com.easyandroidanimations.library.ShakeAnimation;

import java.util.List;

/**
 * 手势界面父类.
 */
public abstract class BasePatternActivity extends BaseLockActivity
        implements PatternView.OnPatternDetectedListener, PatternView.OnPatternClearedListener {

    protected TextView messageText;
    protected PatternView patternView;
    protected Button cancelButton;
    /**
     * Clears the drawn pattern when run; cancelPendingClear removes any queued run of it from the
     * pattern view.
     */
    private final Runnable clearPatternTask = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    protected void cancelPendingClear() {
        //取消清除任务
        patternView.removeCallbacks(clearPatternTask);
    }

    protected String getPatternCode() {
        //获取输入的手势字符串

        String code = "";
        List<Cell> pattern = patternView.getPattern();
        if (pattern == null)
            return null;
        for (Cell cell : pattern) {
            // Each cell maps to a digit from 1 to 9 row by row, e.g. row 1, column 2 gives 1*3+2+1
            // = 6, so a diagonal from the top left is "159"; no cells gives an empty string.
            code += (cell.getRow() * 3 + cell.getColumn() + 1);
        }
        return code;
    }

    protected void showErrorHint(int id) {
        //输错错误信息
        patternErrorHint(getText(id).toString());
    }

    protected void setBasePatternLayout() {
        setContentView(R.layout.pl_base_pattern_activity);
    }

    public abstract void confirmed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are looked up only after the content view is set, because findViewById
        // searches that layout.
        setBasePatternLayout();
        messageText = (TextView) findViewById(R.id.pl_message_text);
        patternView = (PatternView) findViewById(R.id.pl_pattern);
        cancelButton = (Button) findViewById(R.id.pl_canle_button);
    }

    @Override
    public void onPatternCleared() {
        cancelPendingClear();
    }


    @Override
    public abstract void onPatternDetected();

    /**
     * 输入错误的提示信息
     */
    public void patternErrorHint(String err) {
        messageText.setText(err);
        // Tints the message red and shakes it twice over 180 ms.
        messageText.setTextColor(getResources().getColor(R.color.lightred));
        ShakeAnimation shakeAnimation = new ShakeAnimation(messageText);
        shakeAnimation.setDuration(180L);
        shakeAnimation.setNumOfShakes(2);
        shakeAnimation.animate();

    }
}
