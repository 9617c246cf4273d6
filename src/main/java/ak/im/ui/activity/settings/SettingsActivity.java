package ak.im.ui.activity.settings;

import ak.im.ui.activity.SwipeBackActivity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The settings menu that the "mine" page opens: message notifications, chats, security,
 * privacy and about.
 */
public class SettingsActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_settings);
        findViewById(app.im.R.id.settings_back).setOnClickListener(v -> finish());
        findViewById(app.im.R.id.settings_notice).setOnClickListener(v -> open(MessageNoticeSettingActivity.class));
        findViewById(app.im.R.id.settings_chat).setOnClickListener(v -> open(ChatSettingActivity.class));
        findViewById(app.im.R.id.settings_security).setOnClickListener(v -> open(SecuritySettingActivity.class));
        findViewById(app.im.R.id.settings_privacy).setOnClickListener(v -> open(PrivacySettingActivity.class));
        findViewById(app.im.R.id.settings_about).setOnClickListener(v -> open(AboutAPPActivity.class));
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }
}
