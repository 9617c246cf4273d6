/*
 * Provides a single-field text editor whose title, hint, starting text and confirm behaviour
 * depend on the "purpose" intent extra. For "input_enterprise_ip" the confirmed text is stored in
 * the "enterprise_config" preferences and broadcast as an EnterpriseIpEvent. For "input_remark" it
 * is returned to the caller as the "input_content_key" result extra. The title and back button
 * cancel with RESULT_CANCELED.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import event.EnterpriseIpEvent;

import listener.SoftKeyboardListener;

public class InputContentActivity extends SwipeBackActivity{
	private TextView titleView = null;
	private Button confirmButton = null;
	private EditText inputEditText = null;
	/**
	 * Opened in init and written only on the enterprise IP path.
	 */
	private SharedPreferences preferences;
	/**
	 * Stays null when there is no intent or extra; then neither purpose branch runs and the
	 * confirm button does nothing.
	 */
	private String purpose;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_content_layout);
		init();
	}
	
	protected void init(){
		
		Intent intent=getIntent();
		if(intent!=null){
			purpose=intent.getStringExtra("purpose");
		}
		preferences = getSharedPreferences("enterprise_config", MODE_PRIVATE);
		titleView = (TextView) findViewById(R.id.tv_title_back);
		inputEditText = (EditText) findViewById(R.id.input_txt);
		confirmButton = (Button) findViewById(R.id.input_cfm_btn);
		// The title doubles as a back control: it sets RESULT_CANCELED, hides the keyboard and
		// closes.
		titleView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent data=new Intent();
				setResult(RESULT_CANCELED, data);
				getIBaseActivity().closeInput();
				finish();
			}
		});
		if ("input_enterprise_ip".equals(purpose)) {
			titleView.setText(ResourceUtils.getString(context, R.string.set_enterprise_ip));
			inputEditText.setHint(ResourceUtils.getString(context, R.string.input_enterprise_ip_hint));
			String ip = EnterpriseManager.getLocalEnterpriseIPAddress();
			if (!TextUtils.isEmpty(ip)) {
				inputEditText.setText(ip);
				// The cursor moves to the end of the prefilled text so typing appends to it.
				inputEditText.setSelection(ip.length());
			}
		} else if ("input_remark".equals(purpose)) {
			titleView.setText(ResourceUtils.getString(context, R.string.apply_info_query));
			String inputRemark = getIntent().getStringExtra("input_content_key");
			if (!TextUtils.isEmpty(inputRemark)) {
				inputEditText.setText(inputRemark);
				inputEditText.setSelection(inputRemark.length());
			}
		}

		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("input_enterprise_ip".equals(purpose)) {
					String ip = inputEditText.getText().toString();
					// commit writes synchronously, so the value is stored before the event goes
					// out and the screen closes; this path sets no activity result, and listeners
					// get the value through the event.
					preferences.edit().putString("enterpriser_info_key", ip).commit();
					EventBusUtils.sendEvent(new EnterpriseIpEvent(ip));
					finish();
				} else if ("input_remark".equals(purpose)) {
					String text = inputEditText.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						int len = text.length();
						// Remarks over 100 characters are refused with a toast showing the length:
						// 120 characters shows 120 and the screen stays open. Empty text skips the
						// check and is returned as an empty string.
						if (len > 100) {
							getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.apply_info_remark_overflow_hint), len));
							return;
						}
					}
					Intent data = new Intent();
					data.putExtra("input_content_key", text);
					setResult(RESULT_OK, data);
					getIBaseActivity().closeInput();
					finish();
				}
			}
		});

		// The field is limited to 5 lines while the soft keyboard is open and to 10 once it
		// closes.
		getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {

			@Override
			public void softKeyboardOpen() {
				inputEditText.setMaxLines(5);
			}

			@Override
			public void softKeyboardClose() {
				inputEditText.setMaxLines(10);
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent data=new Intent();
		setResult(RESULT_CANCELED, data);
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hiding the keyboard in onStop covers every way of leaving the screen, not just the
		// buttons.
		getIBaseActivity().closeInput();
	}
}
