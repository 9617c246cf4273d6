/*
 * A full-screen six-digit passcode pad that compares what the user types with a passcode passed in
 * by the caller and returns the outcome as the activity result. onCreate reads the expected
 * passcode, labels the ten digit buttons from ChatDataUtils.randomArr, and routes every button to
 * onClick. Each digit key fills the next of six boxes, tracked by inputIndex, and the sixth digit
 * submits on its own. Confirm submits a shorter entry of at least four digits. A static counter
 * lets only one instance stay open.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import ak.im.ui.activity.OldActivity;
import ak.im.utils.Log;
import ak.im.utils.ChatDataUtils;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class DoublePasscodeActivity extends OldActivity implements View.OnClickListener {
    /**
     * Index i of this array becomes editTexts[i], which is the box inputIndex addresses.
     */
    private final static int[] editIds = {R.id.edittext1, R.id.edittext2, R.id.edittext3, R.id.edittext4, R.id.edittext5, R.id.edittext6};  //输入密码框
    /**
     * Minimum gap in milliseconds between two accepted confirm presses: 2000.
     */
    private final static int time = 2 * 1000;
    private Button num0Button;
    private Button num1Button;
    private Button num2Button;
    private Button num3Button;
    private Button num4Button;
    private Button num5Button;
    private Button num6Button;
    private Button num7Button;
    private Button num8Button;
    private Button num9Button;
    private EditText[] editTexts;  //输入密码框组
    /**
     * Index i supplies the label of button num i. A digit key enters its label text, not its id,
     * so the entered value follows the order of this list.
     */
    private List numberLabels; //返回0-9随机的数据
    private String title = null; //标题
    private Context context;
    private Intent intent;
    private String expectedPasscode = null; // 作为模板passcode
    /**
     * Ranges from -1 (nothing entered) to 5 (all six boxes filled) and points at the last filled
     * box.
     */
    private int inputIndex = -1; //当前输入的密码位数
    /**
     * Starts at 0, so the first confirm press passes the 2-second check.
     */
    private long lastClickTime;
    /**
     * Static and so shared by all instances: it counts instances that have passed onCreate and are
     * not yet destroyed.
     */
    private static int openCount;

    /**
     * Expects the "passcode" extra. The result is Activity.RESULT_OK with the entered
     * "passcode" when it matches, 1 when it does not, and Activity.RESULT_CANCELED on back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐去标题栏（应用程序的名字）
        super.onCreate(savedInstanceState);

        context = this;
        intent = getIntent();
        numberLabels = ChatDataUtils.randomArr();
        expectedPasscode = intent.getStringExtra("passcode");
        // title is still null at this point, so the default prompt is loaded from resources.
        if (title == null || "".equals(title)) {
            title = ResourceUtils.getString(context, R.string.please_input_passcode_double);
        }
        setContentView(R.layout.passcode_input);

        // A second instance raises the count to 2 and finishes at once. Its onDestroy still runs
        // and brings the count back to 1, which leaves the first instance in charge.
        if (++openCount > 1) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.text2)).setText(title);
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.backnum).setOnClickListener(this);
        editTexts = new EditText[6];
        for (int i = 0; i < editIds.length; i++) {
            editTexts[i] = (EditText) findViewById(editIds[i]);
        }
        num0Button = (Button) findViewById(R.id.num0);
        num0Button.setOnClickListener(this);
        num1Button = (Button) findViewById(R.id.num1);
        num1Button.setOnClickListener(this);
        num2Button = (Button) findViewById(R.id.num2);
        num2Button.setOnClickListener(this);
        num3Button = (Button) findViewById(R.id.num3);
        num3Button.setOnClickListener(this);
        num4Button = (Button) findViewById(R.id.num4);
        num4Button.setOnClickListener(this);
        num5Button = (Button) findViewById(R.id.num5);
        num5Button.setOnClickListener(this);
        num6Button = (Button) findViewById(R.id.num6);
        num6Button.setOnClickListener(this);
        num7Button = (Button) findViewById(R.id.num7);
        num7Button.setOnClickListener(this);
        num8Button = (Button) findViewById(R.id.num8);
        num8Button.setOnClickListener(this);
        num9Button = (Button) findViewById(R.id.num9);
        num9Button.setOnClickListener(this);
        setNumberLabels();
    }

    @Override
    protected void onDestroy() {
        openCount--;
        super.onDestroy();
    }

    /**
     * Joins the non-empty boxes in order. For example, digits 3, 7, 1, 9 and then confirm gives
     * "3719"; with only three digits a toast is shown and the screen stays open. A mismatch,
     * including a null expected passcode, returns result code 1 with no extras.
     */
    private void submitPasscode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (!"".equals(editTexts[i].getText().toString())) {
                sb.append(editTexts[i].getText().toString());
            }
        }
        String currentPasscode = sb.toString();
        if (currentPasscode.length() < 4) {
            getIBaseActivity().showToast(ResourceUtils.getString(context,
                    R.string.passcode_too_short));
            return;
        }

        if (!currentPasscode.equals(expectedPasscode)) {
            Intent intent = new Intent();
            setResult(1, intent);
            finish();
            return;
        } else {
            Intent intent = new Intent();
            intent.putExtra("passcode", currentPasscode);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
    }

    /**
     * True once inputIndex reaches 5: with six boxes, inputIndex 5 gives 6 > 6, which is false, so
     * the input counts as full.
     */
    private boolean isInputFull() {
        return editTexts.length > (inputIndex + 1) ? false : true;
    }

    /**
     * Needs the buttons found and at least ten entries in numberLabels, since get(9) is read. Both
     * are set up in onCreate before this call.
     */
    private void setNumberLabels() {
        num0Button.setText((CharSequence) numberLabels.get(0));
        num1Button.setText((CharSequence) numberLabels.get(1));
        num2Button.setText((CharSequence) numberLabels.get(2));
        num3Button.setText((CharSequence) numberLabels.get(3));
        num4Button.setText((CharSequence) numberLabels.get(4));
        num5Button.setText((CharSequence) numberLabels.get(5));
        num6Button.setText((CharSequence) numberLabels.get(6));
        num7Button.setText((CharSequence) numberLabels.get(7));
        num8Button.setText((CharSequence) numberLabels.get(8));
        num9Button.setText((CharSequence) numberLabels.get(9));
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        Log.i("DoublePasscodeActivity","passcode input cancel");
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm) {
            // Confirm presses within 2 seconds of the last accepted one are dropped. lastClickTime
            // moves only when a press is accepted, so a double tap submits once.
            if (System.currentTimeMillis() - lastClickTime > time) {
                submitPasscode();
                lastClickTime = System.currentTimeMillis();
            }
        }
        // 0-9 数字键
        else if (id == R.id.num0) {
            // All ten digit branches work the same way apart from the button. Each one returns if
            // the pad is full, advances inputIndex, writes the button label into that box, and on
            // the sixth digit (index 5) submits without waiting for confirm.
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num0Button.getText()); // 设置密码
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num1) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num1Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num2) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num2Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num3) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num3Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num4) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num4Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num5) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num5Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num6) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num6Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num7) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num7Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num8) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num8Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.num9) {
            if (isInputFull()) return;
            inputIndex++;
            if (inputIndex <= 5) {
                editTexts[inputIndex].setText(num9Button.getText());
                if (inputIndex == 5)
                    submitPasscode();
            } else {
                inputIndex = 5;
            }
        } else if (id == R.id.backnum) { //删除一位密码
            // Clears the last filled box and steps back one place; at -1 there is nothing to
            // delete, so the press is ignored.
            if (inputIndex >= 0) {
                editTexts[inputIndex].setText("");
                inputIndex--;
            }
        }
    }

}
