/*
 * Shows an About screen with the app name and version, a support hotline, a per-flavor record
 * number, and entry points to web pages, a rating dialog and an update check. Update status
 * follows one path: checkAppUpdate starts a check through UpdateDialog and sets
 * updateDialogPending. UpdateManager's LiveData then delivers an UpdateBean to
 * onUpdateBeanChanged, which relabels versionText and opens the dialog only while a check is
 * pending. A launch intent whose purpose extra is check_app_ver starts that check after a
 * one-second timer. onDestroy disposes the timer, dismisses the dialog and unregisters from
 * EventBus, undoing what onCreate and init set up.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import app.im.FeedBackActivity;
import app.im.R;
import ak.im.module.Server;
import ak.im.module.UpdateBean;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.activity.WebViewActivity;
import im.ui.view.UpdateDialog;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DensityUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.event.SettingsEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import flavor.BuildFlavor;

public class AboutAPPActivity extends SwipeBackActivity {

    private View serviceTermsView;
    private TextView titleBackView = null;
    private TextView appNameText = null;
    private TextView versionText;
    private TextView appVerText = null;
    /**
     * Set to true only when the activity is launched with the check_app_ver purpose; nothing shown
     * here reads it afterwards.
     */
    private boolean checkVersionOnStart = false;
    /**
     * True from a requested check until an update bean offering an upgrade arrives, so the dialog
     * opens even when needHideUpdatePop would hide the prompt.
     */
    private boolean updateDialogPending=false;
    /**
     * Counts taps on the version label since the last reset, ranging from 0 to 4; see
     * onAppVersionClicked.
     */
    private int clickCount=0;
    /**
     * Created lazily by checkAppUpdate or onUpdateBeanChanged, whichever runs first, and reused
     * after that.
     */
    private @Nullable UpdateDialog updateDialog;
    /**
     * Non-null only when the launch purpose asked for a version check.
     */
    private @Nullable Disposable checkVersionTimer;

    private void rateGoodAction(Dialog dialog, View v)
    {
        // The dialog is dismissed before leaving for the market, so it is not still showing when
        // the user returns.
        dialog.dismiss();
        GardeRexUtils.goToMarket(AboutAPPActivity.this);
    }
    private void openBeianWeb(View v)
    {
        GardeRexUtils.startOutsideWeb("https://beian.miit.gov.cn", AboutAPPActivity.this);
    }

    /**
     * Reuses one UpdateDialog across taps and marks a check as pending, so the next LiveData
     * update that offers an upgrade shows the dialog.
     */
    private void checkAppUpdate() {

        if(updateDialog==null){
            updateDialog = new UpdateDialog(getIBaseActivity());
        }
        updateDialog.startCheckVersion(true,"");

        updateDialogPending=true;
    }

    private void init(){
        serviceTermsView=findViewById(R.id.service_terms);
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        appNameText = (TextView) findViewById(R.id.asim_name_tv);
        versionText = (TextView) findViewById(R.id.tv_about_asim_version);
        // Starts as the plain installed major version with no drawable; onUpdateBeanChanged or a
        // SettingsEvent may replace it later.
        versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_version),AppConfigManager.getInstance().getBigVersion()));
        versionText.setCompoundDrawables(null, null, null, null);
        appNameText.setText(AKApplication.getAppName());

        // In project mode, a localized suffix is appended to the trimmed app name.
        if (AppConfigManager.getInstance().isProjectMode()){
            String nameSource = appNameText.getText().toString().trim();
            String suf = ResourceUtils.getString(context, R.string.x_project_mode_x);
            appNameText.setText(nameSource + suf);
        }

        titleBackView.setOnClickListener((View v)-> onBackClicked(v));
        View updateVerView = findViewById(R.id.ll_update_ver);

        // When in-app upgrade is disabled, the update row is hidden but keeps its listener.
        if(!AKCAppConfiguration.appConfiguration.canInAppUpgrade()){
            updateVerView.setVisibility(View.GONE);
        }
        updateVerView.setOnClickListener((View v)->checkAppUpdate());
        findViewById(R.id.feature_introduce_txt).setOnClickListener((View v)->openIntroduce(v));
        TextView tvAgreement = (TextView) findViewById(R.id.tv_agreement);

        Server server = AppConfigManager.getInstance().getServer();
        // Without a server, the agreement text keeps whatever the layout supplies; otherwise it is
        // formatted with the current year and the provider name.
        if (server != null) {
            String base = ResourceUtils.getString(context, R.string.agreement_bases, "" + DateUtils.getYear(
                    DateUtils
                    .getRightTime()),
                server.getProviderName());
            tvAgreement.setText(base);
        }

        serviceTermsView.setOnClickListener((View v)->openUserAgreement(v));
        findViewById(R.id.tv_privacy).setOnClickListener((View v)->openPrivacyPolicy(v));

        appVerText = (TextView) findViewById(R.id.app_ver_txt);
        String debugFlag = AKApplication.isAppDebug() ? "-D" : "";
        final String debugStr = debugFlag;

        //todo 这里要不要配置化？
        String channelSuffix = BuildFlavor.isFlavor("enterprise") || BuildFlavor.isFlavor("carrot") ? "-hw" : "";
        String appEnName = ResourceUtils.getString(context, R.string.app_en_name_in_version);

        String ver = AppConfigManager.getInstance().getVersion();
        String bigVer = AppConfigManager.getInstance().getBigVersion();
        int code = AKApplication.getAppVersionCode();


        // The values are captured once at init, so the detailed string does not change while the
        // activity lives.
        appVerText.setOnClickListener(v->onAppVersionClicked(appEnName, bigVer, ver, code, debugStr, channelSuffix, v));
        String verText = appEnName + " " + bigVer;
        appVerText.setText(verText);

        if("check_app_ver".equals(getIntent().getStringExtra("purpose"))){
            checkVersionOnStart = true;
            // The timer waits one second on the io scheduler, then calls checkAppUpdate on the
            // main thread; onDestroy disposes it if the activity closes first.
            checkVersionTimer = Observable.timer(1L, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Long l) ->
                    onCheckVersionTimer(l));
        }
        // Observing with this activity as lifecycle owner stops delivery once the activity is
        // destroyed.
        UpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(this, (@Nullable UpdateBean updateBean)->
                onUpdateBeanChanged(updateBean));
        findViewById(R.id.to_rate).setOnClickListener((View v)->showRateDialog(v));
        findViewById(R.id.btn_down_load_desktop).setOnClickListener((View v)->openDownloadDesktop(v));
    }

    private void onBackClicked(@NonNull View v) {
        finish();
    }

    private void openFeedback(Dialog dialog, View v)
    {
        dialog.dismiss();
        AboutAPPActivity.this.startActivity(new Intent(AboutAPPActivity.this, FeedBackActivity.class));
    }
    private static void dismissDialog(Dialog dialog,@NonNull View v)
    {
        dialog.dismiss();
    }
    /**
     * The window background is made transparent so that only the inflated layout's own shape
     * shows; each button receives the dialog so it can dismiss it.
     */
    private void showRateDialog(@NonNull View v) {
        Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View rootView = getLayoutInflater().inflate(R.layout.rate_layout_dialog, null);
        rootView.findViewById(R.id.good).setOnClickListener((View v1)->rateGoodAction(dialog,v1));
        rootView.findViewById(R.id.bad).setOnClickListener((View v1)->openFeedback(dialog, v1));
        rootView.findViewById(R.id.cancel).setOnClickListener((View v1)->dismissDialog(dialog,v1));

        dialog.setContentView(rootView);
        dialog.show();
    }


    private void openDownloadDesktop(@NonNull View v) {
        // The download page URL gets the interface language in lowercase, a fixed product value
        // and the current time as query parameters.
        GardeRexUtils.startWebActivity(AKCAppConfiguration.appConfiguration.downloadDesktopPage()+"?lang="+ GardeRexUtils.getLanForInterface().toLowerCase() + "&product=chatbot&t=" +  DateUtils.getRightTime(), AboutAPPActivity.this);
    }
    private void openIntroduce(@NonNull View v) {
        Intent introduceIntent = new Intent(context, WebViewActivity.class);
        // Each of the three web openers differs only in the fixed purpose extra it hands to
        // WebViewActivity.
        introduceIntent.putExtra("purpose", "0a9605c6e4f5d5b4");
        startActivity(introduceIntent);
    }

    private void openUserAgreement(@NonNull View v) {
        Intent userIntent = new Intent(context, WebViewActivity.class);
        userIntent.putExtra("purpose", "62c151646774c20e");
        startActivity(userIntent);
    }

    private void openPrivacyPolicy(@NonNull View v) {
        Intent privacyIntent = new Intent(context, WebViewActivity.class);
        privacyIntent.putExtra("purpose", "234fr56gce5gc5t5");
        startActivity(privacyIntent);
    }

    /**
     * Taps 1 to 4 raise clickCount and keep the short label; the fifth tap shows the full string
     * and resets the count to 0. For example, ver 3.1.0, code 310, a debug build and the "-hw"
     * suffix give "Name 3.1.0-310-D-hw".
     */
    private void onAppVersionClicked(String appEnName, String bigVer, String ver, int code, String debugStr,
                                     String channelSuffix, @NonNull View  v) {
        if (clickCount < 4) {
            clickCount++;
            appVerText.setText(appEnName + " " + bigVer);
        }else{
            appVerText.setVisibility(View.VISIBLE);
            String s = appEnName + " " + ver + "-" + code + debugStr + channelSuffix;
            appVerText.setText(s);
            clickCount = 0;
        }
    }

    private void onCheckVersionTimer(Long l) {
        checkAppUpdate();
    }

    private void onUpdateBeanChanged(@Nullable UpdateBean updateBean) {
        // A plain label is shown when there is no bean, when upgrade is 0, or when the config
        // hides the prompt and the user did not ask for a check.
        if(updateBean==null || updateBean.getUpgrade()== 0 ||
                (AppConfigManager.getInstance().needHideUpdatePop(updateBean) && !updateDialogPending)){
            versionText.setText(String.format(ResourceUtils.getString(context,
                    R.string.settings_asim_version), AppConfigManager.getInstance().getBigVersion()));
            versionText.setCompoundDrawables(null, null, null, null);
        }else{
            versionText.setText(String.format(ResourceUtils.getString(context,
                    R.string.settings_asim_new_version), UpdateManager.Companion.getInstance().getBigVersion
                    (updateBean.getTargetVersion())));
            // setCompoundDrawables draws a drawable only within bounds already set on it, so the
            // bounds come first, sized to the dot's minimum dimensions.
            Drawable drawable = getResources().getDrawable(R.drawable.shape_update_dot);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            versionText.setCompoundDrawablePadding(DensityUtil.dip2px(8.0F));
            versionText.setCompoundDrawables(drawable, null, null, null);
            if(updateDialogPending) {
                if(updateDialog==null){
                    updateDialog = new UpdateDialog(getIBaseActivity());
                }
                // Shows the dialog once, then clears the pending flag and records it as shown
                // automatically, so later emissions only relabel the text.
                updateDialog.init(true, true);
                updateDialogPending = false;
                UpdateManager.Companion.getInstance().setHasShownAuto(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        init();
        TextView customPhone=findViewById(R.id.custom_phone);
        String hotline = AKCAppConfiguration.appConfiguration.hotline();
        // An empty hotline hides the row instead of showing a blank number.
        if(hotline.length()==0){
            customPhone.setVisibility(View.GONE);
        }else {
            customPhone.setText(ResourceUtils.getString(context, R.string.custom_phone, hotline));
        }
        TextView record_number = findViewById(R.id.record_number);
        String recordStr = "";
        // Flavors are checked in order and the first match wins; a flavor with no match leaves the
        // string empty.
        if(BuildFlavor.isFlavor("enterprise")){
            recordStr = "ICP 备案号：浙ICP备15007747号-52A";
        }else if(BuildFlavor.isFlavor("boxtalk")){
            recordStr = "ICP 备案号：浙ICP备15007747号-53A";
        }else if (BuildFlavor.isFlavor("gov")) {
            recordStr = "ICP 备案号：浙ICP备15007747号-54A";
        } else if (BuildFlavor.isFlavor("anxintong")) {
            recordStr = "ICP 备案号：浙ICP备15007747号-55A";
        } else if (BuildFlavor.isFlavor("carrot")) {
            recordStr = "ICP 备案号：浙ICP备15007747号-56A";
        }else if(BuildFlavor.isFlavor("zenchat")){
            recordStr = "ICP 备案号：浙ICP备2024058909号-3A";
        }
        record_number.setText(recordStr);
        // An empty record string hides the view, although its click listener is still attached.
        if(TextUtils.isEmpty(recordStr)){
            record_number.setVisibility(View.GONE);
        }
        record_number.setOnClickListener(v->openBeianWeb(v));
        // Registered here and unregistered in onDestroy, so SettingsEvent is delivered only while
        // the activity exists.
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(checkVersionTimer!=null){
            checkVersionTimer.dispose();
        }
        // 如果当前界面已经销毁了，updateDialog应该需要回收
        if(updateDialog!=null){
            updateDialog.dismissAll();
        }
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SettingsEvent se) {
        versionText.setText(String.format(ResourceUtils.getString(context,
                R.string.settings_asim_version), AppConfigManager.getInstance().getBigVersion()));
        versionText.setCompoundDrawables(null, null, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
