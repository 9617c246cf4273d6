/*
 * Opens one settings screen per row through open. On each resume, it counts the unread download
 * records on an IO thread and relabels the downloads row on the main thread.
 */
package ak.im.ui.activity.settings;

import ak.im.sdk.manager.DownloadFileManager;
import ak.im.ui.activity.FileDownloadActivity;
import ak.im.ui.activity.SwipeBackActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The settings menu that the "mine" page opens: message notifications, chats, the language and
 * font size, security, privacy, the downloads (with the count of those not seen yet) and about.
 */
public class SettingsActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_settings);
        findViewById(app.im.R.id.settings_back).setOnClickListener(v -> finish());
        findViewById(app.im.R.id.settings_notice).setOnClickListener(v -> open(MessageNoticeSettingActivity.class));
        findViewById(app.im.R.id.settings_chat).setOnClickListener(v -> open(ChatSettingActivity.class));
        findViewById(app.im.R.id.settings_system).setOnClickListener(v -> open(SystemSettingActivity.class));
        findViewById(app.im.R.id.settings_security).setOnClickListener(v -> open(SecuritySettingActivity.class));
        findViewById(app.im.R.id.settings_privacy).setOnClickListener(v -> open(PrivacySettingActivity.class));
        findViewById(app.im.R.id.settings_downloads).setOnClickListener(v -> open(FileDownloadActivity.class));
        findViewById(app.im.R.id.settings_about).setOnClickListener(v -> open(AboutAPPActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the count updates after returning from the downloads
        // screen. A count of 3 shows the "new" label with 3, and 0 shows the plain label.
        DownloadFileManager.getInstance().getUnreadCountInWebDownloadRecord().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(n -> ((TextView) findViewById(app.im.R.id.settings_downloads))
                        .setText(n > 0 ? getString(app.im.R.string.settings_downloads_new, n) : getString(app.im.R.string.settings_downloads)));
    }

    /**
     * Starts the screen with no extras and waits for no result.
     */
    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }
}
