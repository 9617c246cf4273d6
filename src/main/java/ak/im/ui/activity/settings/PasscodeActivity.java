/*
 * Collects a 4 to 6 digit passcode on a keypad whose key labels come from a shuffled list from
 * StringUtils.randomArr, and returns it to the caller through setResult. Each key writes its
 * current label into the next of six slots tracked by inputIndex; the sixth digit submits at once,
 * and the confirm key can submit a shorter entry. With no open_passcode extra, the passcode is
 * returned directly. With "open", it is sent to DoublePasscodeActivity under request 41. That
 * result is passed back up, or on result code 1 the entry is cleared and the keys reshuffled. A
 * static counter keeps only one instance open.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import ak.im.ui.activity.OldActivity;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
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

import me.jessyan.autosize.internal.CancelAdapt;

/**
 * 数字键盘登陆界面
 */
public class PasscodeActivity extends OldActivity implements View.OnClickListener, CancelAdapt {
    /**
     * Counts live instances across the process. It goes up in onCreate and down in onDestroy,
     * including for an instance that finishes itself as a duplicate.
     */
    private static int openCount = 0;
    private Button digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button;
    private Button digit7Button, digit8Button, digit9Button, digit0Button;
    /**
     * Six slots that match editTextIds, filled from left to right.
     */
    private EditText[] passcodeInputs; // 密码数字输入框
    private static int[] editTextIds = new int[]{R.id.edittext1, R.id.edittext2, R.id.edittext3, R.id.edittext4,
            R.id.edittext5, R.id.edittext6};
    private TextView errorText; // 错误提示
    /**
     * Labels for keys num0 to num9, in that order. refreshNumberLabels reads entries 0 to 9, so
     * the list needs at least ten CharSequence items.
     */
    private List randomNumbers; // 随机数列表
    /**
     * null means plain entry and "open" routes through DoublePasscodeActivity. Any other value
     * makes submitPasscode do nothing after the length check.
     */
    private String openMode = null; // 开启模式
    /**
     * Time of the last confirm-key submission, used for the 2000 ms debounce in onClick.
     */
    private long lastConfirmTime = 0;
    private String titleText = null;
    /**
     * Index of the last filled slot: -1 means empty, and 5 means all six slots are filled.
     */
    private int inputIndex = -1;
    private Context context;

    /**
     * Called by the confirm key, and automatically once the sixth slot is filled.
     */
    private void submitPasscode() {
        // Empty slots are skipped, so the passcode is the filled digits in order. For example,
        // slots 3, 9, 1 and three blanks give "391", which is rejected for being shorter than four
        // digits.
        StringBuilder passcodeBuilder = new StringBuilder();
        int totalEditText = 6;
        for (int i = 0; i < totalEditText; i++) {
            if (!"".equals(passcodeInputs[i].getText().toString())) {
                passcodeBuilder.append(passcodeInputs[i].getText().toString());
            }
        }
        boolean openPasscodeOption = "open".equals(openMode);
        String passcode = passcodeBuilder.toString();
        if (passcode.length() < 4) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.passcode_too_short));
            return;
        }
        // The passcode is not checked here. The caller receives it as the passcode extra and
        // decides what to do with it.
        if (openMode == null) { // 验证密码
            Intent intent = new Intent();
            intent.putExtra("passcode", passcode);
            setResult(Activity.RESULT_OK, intent);// 用户输入正确的密码，跳转到指定页面
            finish();
        } else if (openPasscodeOption) { // 开关设置界面
            Intent intent = new Intent(this, DoublePasscodeActivity.class);
            intent.putExtra("passcode", passcode);
            // Request code 41 ties this launch to its handling in onActivityResult.
            startActivityForResult(intent, 41);
        }
    }

    private Intent intent;

    // 判断是否输入已满
    private boolean isInputFull(){
        // The input is full once inputIndex + 1 reaches the slot count; with six slots, that is
        // inputIndex 5.
        return (passcodeInputs.length > inputIndex + 1)? false:true;
    }

    private void refreshNumberLabels(){
        // Each key shows the list entry at its own number, and a press writes that label rather
        // than the key's number. For example, if entry 0 is "7", pressing num0 writes 7.
        digit0Button.setText((CharSequence) randomNumbers.get(0));
        digit1Button.setText((CharSequence) randomNumbers.get(1));
        digit2Button.setText((CharSequence) randomNumbers.get(2));
        digit3Button.setText((CharSequence) randomNumbers.get(3));
        digit4Button.setText((CharSequence) randomNumbers.get(4));
        digit5Button.setText((CharSequence) randomNumbers.get(5));
        digit6Button.setText((CharSequence) randomNumbers.get(6));
        digit7Button.setText((CharSequence) randomNumbers.get(7));
        digit8Button.setText((CharSequence) randomNumbers.get(8));
        digit9Button.setText((CharSequence) randomNumbers.get(9));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The confirmed passcode from DoublePasscodeActivity is passed on to this
                // activity's caller. If the extra is missing, the screen stays open.
                case 41:
                    String passcode = data.getStringExtra("passcode");// 从设置密码界面返回
                    if (passcode == null) {
                        return;
                    }
                    Intent i = new Intent();
                    i.putExtra("passcode", passcode);
                    setResult(Activity.RESULT_OK, i); // 设置密码
                    finish();
                    break;
                default:
                    break;
            }
        } else if (resultCode == 1) {
            if (requestCode == 41) {// 验证码为空或错误
                errorText.setText(ResourceUtils.getString(context, R.string.please_input_passcode_error));
                errorText.setVisibility(View.VISIBLE);
                for (int i = 0; i < 6; i++) {
                    passcodeInputs[i].setText("");
                }
                inputIndex = -1; // 清除所有数字的输入
                randomNumbers = StringUtils.randomArr(); // 生成随机数
                refreshNumberLabels();
            }
        } else {
            // Any other result code, including RESULT_CANCELED, closes this screen as well.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i); // 模式开关中途取消
        Log.i("PasscodeActivity", "passcode input cancel");
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm) {// 确定
            // Presses within 2000 ms of the last confirm submission are ignored. The automatic
            // submit on the sixth digit does not update this time.
            if (System.currentTimeMillis() - lastConfirmTime > 2000) {
                submitPasscode();
                lastConfirmTime = System.currentTimeMillis();
            }
        } else if (id == R.id.num0) {// 0
            // The full check comes first, so a press after all six slots are filled changes
            // nothing.
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit0Button.getText());
                // Filling slot 5, the sixth digit, submits at once without waiting for the confirm
                // key.
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num1) {// 1
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit1Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num2) {// 2
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit2Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num3) {// 3
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit3Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num4) {// 4
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit4Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num5) {// 5
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit5Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num6) {// 6
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit6Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num7) {// 7
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit7Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num8) {// 8
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit8Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.num9) {// 9
            if(isInputFull()) return;
            inputIndex ++;
            if (inputIndex <= 5) {
                passcodeInputs[inputIndex].setText(digit9Button.getText());
                if (inputIndex == 5) {
                    submitPasscode();
                }
            }else{
                inputIndex = 5;
            }
        } else if (id == R.id.backnum) {// 回退按钮
            // Backspace clears the last filled slot and steps back one. With nothing entered, it
            // does nothing.
            if(inputIndex < 0) return;
            passcodeInputs[inputIndex].setText("");
            inputIndex -- ;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.context = this;
        TextView titleTextView;
        intent = getIntent();
        randomNumbers = StringUtils.randomArr();// 获取随机的排列数字
        if (intent != null) {
            // Type 1 selects the alternate title. The default of 256, or any other value, keeps
            // the standard title set below.
            if (intent.getIntExtra("verify_type_key", 256) == 1) {
                titleText = ResourceUtils.getString(context, R.string.please_input_passcode_2);
            }
            if (intent.getStringExtra("open_passcode") != null) {// 开启验证方式
                openMode = intent.getStringExtra("open_passcode");
            }
        }
        if (titleText == null || "".equals(titleText)) {
            titleText = ResourceUtils.getString(context, R.string.please_input_passcode);
        }

        setContentView(R.layout.passcode_input);
        // only one instance may be shown at a time
        if (++openCount > 1) {
            finish();
            return;
        }

        titleTextView = findViewById(R.id.text2);
        titleTextView.setText(titleText);

        View confirmBtn = findViewById(R.id.confirm); // 确定登陆button
        confirmBtn.setOnClickListener(this);
        errorText = findViewById(R.id.text_error);
        View delBtn = findViewById(R.id.backnum); // 退格键

        delBtn.setOnClickListener(this);
        passcodeInputs = new EditText[6];
        // editTextIds holds six ids, matching the six-element array.
        for (int i = 0; i < editTextIds.length; i++) { // 六个数字
            passcodeInputs[i] = findViewById(editTextIds[i]);
        }
        digit0Button = findViewById(R.id.num0);
        digit0Button.setOnClickListener(this);
        digit1Button = findViewById(R.id.num1);
        digit1Button.setOnClickListener(this);
        digit2Button = findViewById(R.id.num2);
        digit2Button.setOnClickListener(this);
        digit3Button = findViewById(R.id.num3);
        digit3Button.setOnClickListener(this);
        digit4Button = findViewById(R.id.num4);
        digit4Button.setOnClickListener(this);
        digit5Button = findViewById(R.id.num5);
        digit5Button.setOnClickListener(this);
        digit6Button = findViewById(R.id.num6);
        digit6Button.setOnClickListener(this);
        digit7Button = findViewById(R.id.num7);
        digit7Button.setOnClickListener(this);
        digit8Button = findViewById(R.id.num8);
        digit8Button.setOnClickListener(this);
        digit9Button = findViewById(R.id.num9);
        digit9Button.setOnClickListener(this);
        refreshNumberLabels();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the increment in onCreate.
        openCount--;
        super.onDestroy();
    }
}
