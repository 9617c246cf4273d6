/*
 * Loads two notification switches from AppConfigManager and saves each toggle at once through
 * BiometricSettings.setPrivacySwitch under its key.
 */
package ak.im.ui.activity.settings;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BiometricSettings;
import ak.im.ui.activity.SwipeBackActivity;
import android.os.Bundle;
import android.widget.Switch;

/**
 * Message notification settings: whether new messages are notified and whether they play a
 * sound, kept as the privacy switches "normalMessage" and "messageNoticeVoice".
 */
public class MessageNoticeSettingActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_message_notice_setting);
        findViewById(app.im.R.id.notice_setting_back).setOnClickListener(v -> finish());
        Switch voice = findViewById(app.im.R.id.notice_setting_voice);
        Switch normal = findViewById(app.im.R.id.notice_setting_normal);
        voice.setChecked(AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        normal.setChecked(AppConfigManager.getInstance().isNormalMessageSwitch());
        // A change is saved as soon as the switch moves; there is no separate save step.
        voice.setOnCheckedChangeListener((b, on) ->
                BiometricSettings.getInstance().setPrivacySwitch(on, "messageNoticeVoice"));
        normal.setOnCheckedChangeListener((b, on) ->
                BiometricSettings.getInstance().setPrivacySwitch(on, "normalMessage"));
    }
}
