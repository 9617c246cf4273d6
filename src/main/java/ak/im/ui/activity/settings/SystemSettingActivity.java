/*
 * Runs the system settings screen, which offers font size and language entries and an inline
 * language picker. setLanguageMode swaps the plain list for the picker. The picker keeps one
 * index, chosenLanguage, from 0 to 4, which is both the saved language code and the slot in
 * languageIcons whose check mark is shown. Saving persists that index, applies the locale,
 * recreates the other live activities, and after a one-second timer hands off to
 * TimerFinishObserver to close this screen. onResume syncs a background job with the
 * battery-optimization exemption and recolors the title bar for the current security mode.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import app.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.ChangeLanguageActivity;
import ak.im.ui.activity.FontSizeActivity;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.LocaleManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import flavor.BuildFlavor;

public class SystemSettingActivity extends SwipeBackActivity {
    /**
     * 顶部导航栏的返回按钮
     */
    private TextView titleBackView;
    private TextView fontSizeView;
    private View lanLayout;
    private View lanSettingView;
    boolean resuming;
    private View lanSaveView;
    /**
     * Index of the picked language: 0 system, 1 simplified Chinese, 2 traditional Chinese, 3
     * English, 4 Vietnamese, as set by the select methods; it must stay within 0..4 because it
     * indexes languageIcons directly.
     */
    int chosenLanguage = 0;
    /**
     * One check-mark view per language, in the same order as chosenLanguage; the slots stay null
     * until setupLanguageViews runs, so the select methods only work once the picker has been
     * shown.
     */
    View[] languageIcons = new View[5];

    private void init() {

        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(v -> onBackClicked(v));
        fontSizeView = (TextView) findViewById(R.id.font_size);
        fontSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, FontSizeActivity.class);
                startActivity(intent);
            }
        });
        lanLayout = findViewById(R.id.lan_layout);
        lanSettingView = findViewById(R.id.lan_setting);
        lanSaveView = findViewById(R.id.lan_save);
        // The stored choice is used unchecked as an array index later, so the config must hold a
        // value from 0 to 4.
        chosenLanguage = AppConfigManager.getInstance().getChooseLan();
        // The screen always opens in plain list mode, with the picker hidden.
        setLanguageMode(false);
        lanSettingView.setOnClickListener(v -> onLanguageSettingClicked(v));
    }

    /**
     * Re-finds the picker rows and re-binds their listeners on each call, then makes only the
     * check for the given index visible.
     */
    private void setupLanguageViews(int chosenLanguage) {
        this.chosenLanguage = chosenLanguage;
        findViewById(R.id.lan_system).setOnClickListener(v -> selectSystemLanguage(v));
        languageIcons[0] = findViewById(R.id.lan_system_icon);
        findViewById(R.id.lan_cn).setOnClickListener(v -> selectSimplifiedChinese(v));
        languageIcons[1] = findViewById(R.id.lan_cn_icon);
        findViewById(R.id.lan_hk).setOnClickListener(v -> selectTraditionalChinese(v));
        languageIcons[2] = findViewById(R.id.lan_hk_icon);
        findViewById(R.id.lan_en).setOnClickListener(v -> selectEnglish(v));
        languageIcons[3] = findViewById(R.id.lan_en_icon);
        View v = findViewById(R.id.lan_vn);
        // Outside the enterprise flavor the Vietnamese row is hidden, but its listener and icon
        // slot are still filled so index 4 never hits a null.
        if (!BuildFlavor.isFlavor("enterprise")) {
            v.setVisibility(View.GONE);
        }
        v.setOnClickListener(this::selectVietnamese);
        languageIcons[4] = findViewById(R.id.lan_vn_icon);
        languageIcons[chosenLanguage].setVisibility(View.VISIBLE);
        lanSaveView.setOnClickListener(view -> saveLanguageChoice(view));
        // Clears stale checks left from an earlier session; e.g. with index 2 only slot 2 stays
        // VISIBLE and slots 0, 1, 3 and 4 become GONE.
        for (int i = 0; i < languageIcons.length; i++) {
            languageIcons[i].setVisibility(this.chosenLanguage == i ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 点击导航栏中的返回按钮,如果处于修改语言模式则退出修改语言模式
     */
    private void onBackClicked(View v) {
        // Leaving the picker this way does not save, but chosenLanguage keeps the unsaved pick, so
        // reopening the picker shows it checked again.
        if (lanLayout.getVisibility() == View.VISIBLE) {
            setLanguageMode(false);
        } else finish();
    }

    private void onLanguageSettingClicked(View v) {
        startActivity(new Intent(this, ChangeLanguageActivity.class));
    }


    /**
     * 选择默认语言时的处理
     * 之前选中的取消，选中当前系统语言支持的语言
     */
    private void selectSystemLanguage(View v) {
        // Hides the old check before showing the new one; e.g. going from 3 to 0 hides icon 3,
        // shows icon 0 and sets the index to 0, and picking the current index again leaves its
        // icon visible.
        languageIcons[chosenLanguage].setVisibility(View.GONE);
        languageIcons[0].setVisibility(View.VISIBLE);
        chosenLanguage = 0;
    }

    private void selectSimplifiedChinese(View v) {
        languageIcons[chosenLanguage].setVisibility(View.GONE);
        languageIcons[1].setVisibility(View.VISIBLE);
        chosenLanguage = 1;
    }

    private void selectTraditionalChinese(View v) {
        languageIcons[chosenLanguage].setVisibility(View.GONE);
        languageIcons[2].setVisibility(View.VISIBLE);
        chosenLanguage = 2;
    }


    private void selectEnglish(View v) {
        languageIcons[chosenLanguage].setVisibility(View.GONE);
        languageIcons[3].setVisibility(View.VISIBLE);
        chosenLanguage = 3;
    }


    private void selectVietnamese(View v) {
        languageIcons[chosenLanguage].setVisibility(View.GONE);
        languageIcons[4].setVisibility(View.VISIBLE);
        chosenLanguage = 4;
    }

    /**
     * 保存当前选中的语言
     */
    private void saveLanguageChoice(View v) {
        // The save button is disabled right after the dialog appears, so a second tap cannot start
        // the save again while the timer runs.
        getIBaseActivity().showPGDialog(" ");
        lanSaveView.setEnabled(false);
        // Persists the index first and then applies it to the locale and to FileUtil, so anything
        // recreated below already reads the new language.
        AppConfigManager.getInstance().setChooseLan(chosenLanguage);
        LocaleManager.getInstance(context).setCurrentLanguage(chosenLanguage);
        FileUtil.changeLan();
        // Recreates every live activity except this one, skipping references that are already
        // cleared; this screen is not recreated, because it finishes when the timer fires.
        for (WeakReference<Activity> wa : AKApplication.getActivityList()) {
            Activity a = wa.get();
            if (a == null || a instanceof SystemSettingActivity) {
                continue;
            }
            a.recreate();
        }
        // Waits one second and then delivers on the main thread, where TimerFinishObserver may
        // dismiss the dialog and finish the activity.
        Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new TimerFinishObserver(this));
    }

    /**
     * 更新页面布局样式
     */
    private void updateTitleStyle() {
        View mainHead = findViewById(R.id.main_head);

        // The title bar and back button use the unsecured colors unless AKeyManager reports
        // security mode.
        if (!AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        }
    }

    /**
     * Passing true hides the font size and language entries and shows the picker and save button,
     * retitling the back button; false does the reverse.
     */
    private void setLanguageMode(boolean show) {
        if (show) {
            lanLayout.setVisibility(View.VISIBLE);
            lanSaveView.setVisibility(View.VISIBLE);
            fontSizeView.setVisibility(View.GONE);
            lanSettingView.setVisibility(View.GONE);
            setupLanguageViews(chosenLanguage);
            titleBackView.setText(ResourceUtils.getString(context, R.string.multilingual_title));
        } else {
            lanLayout.setVisibility(View.GONE);
            lanSaveView.setVisibility(View.GONE);
            fontSizeView.setVisibility(View.VISIBLE);
            lanSettingView.setVisibility(View.VISIBLE);
            titleBackView.setText(ResourceUtils.getString(context, R.string.sys_setting));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android only accepts window features before content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_settings);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resuming = true;
        // With the battery exemption granted, the job service starts only if a password is stored;
        // without the exemption the connectivity job is cancelled.
        if (GardeRexUtils.isIgnoringBatteryOptimizations()) {
            if (!TextUtils.isEmpty(AppConfigManager.getInstance().getPassword())) {
                GardeRexUtils.startJobService(getIBaseActivity());
            }

        } else {
            Log.w("SystemSettingActivity", "not ignore battery optimize so cancel job service");
            GardeRexUtils.cancelConnectivityJobScheduler();
        }
        // Runs on every resume, so a security mode change made elsewhere shows up when the user
        // returns.
        updateTitleStyle();
        resuming = false;
    }
}
