/*
 * Wires the phone-number one-tap login of PhoneNumberAuthHelper to AKeyLauncherActivity.
 * startOneLogin checks that the current server permits one-key login, then calls init to build the
 * authorization page's look and click handling before requesting a login token with a configured
 * timeout. Token results reach the activity through a listener that holds it only weakly, and page
 * clicks are turned into LoginEvent and QuitEvent posts on the event bus. init runs before
 * getLoginToken so the page appears with this configuration.
 */
package ak.im.utils;

import app.im.R;
import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.uitls.AKCAppConfiguration;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.event.LoginEvent;
import app.event.QuitEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import flavor.BuildFlavor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class OneKeyLoginHelper {
    /**
     * The activity is held weakly so a pending token callback does not keep a finished activity
     * alive; if it has been collected, the result is dropped silently.
     */
    public static TokenResultListener getTokenResultListener(final WeakReference<AKeyLauncherActivity> weakReference) {

        return new TokenResultListener() {
            @Override
            public void onTokenFailed(String s) {
                AKeyLauncherActivity akeyMainActivity = weakReference.get();
                if (akeyMainActivity != null) {
                    akeyMainActivity.onTokenFailed(s);
                }
            }

            @Override
            public void onTokenSuccess(String s) {
                AKeyLauncherActivity akeyMainActivity = weakReference.get();
                if (akeyMainActivity != null) {
                    akeyMainActivity.onTokenSuccess(s);
                }
            }
        };
    }

    /**
     * 配置一键登录授权页的界面和点击回调
     */
    public static void init(Activity activity, PhoneNumberAuthHelper phoneNumberAuthHelper) {
        // Stays null unless a usable enterprise logo file is found, in which case it is supplied
        // as the logo drawable below.
        Drawable drawable = null;
        try {
            String logo = FileUtil.getServerLogoPath(AppConfigManager.getInstance().getServer().getEnterpriseLogo());
            File logoFile = new File(logo);
            // Files of 10 bytes or fewer are treated as unusable and skipped.
            if (logoFile.exists()&&logoFile.length()>10) {
                InputStream is = new FileInputStream(logoFile);
                drawable = Drawable.createFromStream(is, null);
                is.close();
            }

        }catch (Exception e) {
            // A failure reading the logo only leaves the bundled logo; the rest of the page is
            // still configured.
            e.printStackTrace();
        }
        // The vertical offsets stack the elements down the page: the logo at 100 with height 100
        // ends at 200, then the slogan at 208, the number at 277, the login button at 343 with
        // height 46 ending at 389, and the switch link at 429. Image and background values are
        // resource names given as strings, and the privacy checkbox starts unchecked.
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
                .setDialogBottom(false)
                .setPackageName(activity.getPackageName())
                .setNavColor(0xffffffff)
                .setNavText(ResourceUtils.getString(activity,R.string.one_key_login_btn))
                .setNavTextColor(Color.parseColor("#333333"))
                .setNavReturnImgPath("btn_title_back_selector")
                .setNavTextSizeDp(16)
                .setLogoOffsetY(100)
                .setLogoWidth(100)
                .setLogoHeight(100)
                .setLogoImgPath("one_key_server")
                .setSloganText(ResourceUtils.getString(activity,R.string.login_server_id)+AppConfigManager.getInstance().getServer().getEnterpriseId())
                .setSloganTextColor(Color.parseColor("#666666"))
                .setSloganTextSizeDp(12)
                .setSloganOffsetY(208)
                .setNumberColor(Color.parseColor("#333333"))
                .setNumberSizeDp(24)
                .setNumFieldOffsetY(277)
                .setLogBtnText(ResourceUtils.getString(activity,R.string.one_key_login_title))
                .setLogBtnTextColor(0xFFFFFFFF)
                .setLogBtnTextSizeDp(15)
                .setLogBtnWidth(327)
                .setLogBtnHeight(46)
                .setLogBtnBackgroundPath("boxtalk_edit_blue")
                .setLogBtnOffsetY(343)
                .setSwitchAccText(ResourceUtils.getString(activity, R.string.one_key_login_quite))
                .setSwitchAccTextColor(activity.getResources().getColor(R.color.btn_login_beep))

                .setSwitchAccTextSizeDp(14)
                .setSwitchOffsetY(429)
                .setPrivacyBefore(ResourceUtils.getString(activity,R.string.str_user_privacy_policy))
                .setCheckedImgPath("ic_selected_1")
                .setUncheckedImgPath("ic_select_empty")
                .setAppPrivacyOne(ResourceUtils.getString(activity,R.string.privacy_privacy), BuildFlavor.getDefaultPrivacy())
                .setAppPrivacyTwo(ResourceUtils.getString(activity,R.string.privacy_user_agreement), BuildFlavor.getDefaultUserAgreement())
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setAppPrivacyColor(Color.parseColor("#666666"), activity.getResources().getColor(R.color.btn_login_beep))
                .setPrivacyConectTexts(new String[]{",", ","})//自定义协议的连接符
                .setPrivacyOperatorIndex(2)
                .setPrivacyState(false)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity");
        if (drawable != null) {
            // Only when the logo file was loaded is the drawable supplied, on top of the resource
            // name given to setLogoImgPath.
            builder.setLogoImgDrawable(drawable);
        }
        AuthUIConfig config = builder.create();
        phoneNumberAuthHelper.setAuthUIConfig(config);
        phoneNumberAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String data) {
                JSONObject dataJsonObj;
                // Empty data yields null and unparsable data yields an empty object, so the field
                // reads below get no value from it.
                try {
                    if (!TextUtils.isEmpty(data)) {
                        dataJsonObj = JSON.parseObject(data);
                    } else {
                        dataJsonObj = null;
                    }
                } catch (JSONException e) {
                    dataJsonObj = new JSONObject();
                }

                switch (code) {
                    // The back button and the switch-login link both post LoginEvent(1); only the
                    // back button also closes the page here.
                    case "700000":
                        Log.e("OneKeyLogin", "点击了授权页默认返回按钮");
                        phoneNumberAuthHelper.quitLoginPage();
                        EventBusUtils.sendEvent(new LoginEvent(1));
                        break;
                    case "700001":
                        Log.e("OneKeyLogin", "点击了授权页默认切换其他登录方式");
                        EventBusUtils.sendEvent(new LoginEvent(1));
                        break;
                    case "700003":
                        Log.e("OneKeyLogin", "checkbox状态变为" + dataJsonObj.getBoolean("isChecked"));
                        break;
                    case "700004":
                        Log.e("OneKeyLogin", "点击协议，name: " + dataJsonObj.getString("name") + ", url: " + dataJsonObj.getString("url"));
                        // Opens the clicked agreement's url from the click data in a web activity
                        // hosted by the caller's activity.
                        GardeRexUtils.startWebActivity(dataJsonObj.getString("url"), activity);
                        break;
                    case "700002":
                        boolean isChecked = dataJsonObj.getBoolean("isChecked");
                        Log.debug("OneKeyLogin", "click");
                        // Marks on the shared config manager that the login button was pressed.
                        AppConfigManager.getInstance().oneKeyLoginClicked = true;
                        break;
                    case "700010":
                    // These two codes both close the page, then post LoginEvent(1) followed by
                    // QuitEvent.
                    case "700011":
                        phoneNumberAuthHelper.quitLoginPage();
                        EventBusUtils.sendEvent(new LoginEvent(1));
                        EventBusUtils.sendEvent(new QuitEvent());
                        break;
                }
            }
        });
        phoneNumberAuthHelper.userControlAuthPageCancel();
        phoneNumberAuthHelper.setAuthPageUseDayLight(true);
        phoneNumberAuthHelper.keepAuthPageLandscapeFullSreen(true);
        phoneNumberAuthHelper.expandAuthPageCheckedScope(true);
    }

    /**
     * Failures from init or the token request are logged rather than thrown, so callers cannot
     * tell from this call whether the page was shown.
     */
    public static void startOneLogin(Activity activity, PhoneNumberAuthHelper helper) {
        try {
            Server server = AppConfigManager.getInstance().getServer();
            // A null server or an enterprise id not allowed for one-key login leads to the log
            // line below and no page.
            if(server!=null && AKCAppConfiguration.INSTANCE.canLoginByOneKey(server.getEnterpriseId())){
                init(activity,helper);
                // The timeout comes from app configuration; the token result arrives
                // asynchronously through whatever TokenResultListener the helper holds, such as
                // one from getTokenResultListener.
                helper.getLoginToken(activity, AKCAppConfiguration.INSTANCE.oneKeyApiOutTime());
                return;
            }
            Log.i("OneKeyLogin","canLoginByOneKey is false ,drop startOneLogin");
        }catch (Exception e) {
            GardeRexUtils.logException(e);
        }
    }
    public static String encodedConfig = "UP8Y5BUUlYeZ5kMyCXVKjvr+xoJ33x7RWo9E71fKMlm8eef+Uysl9h7Ns7CwLi6gV5gx00Y4EI3GiFcIQUghtnfpvNj+PnDA3hllYEHI7jSY5mAsFEdavST/cfKCX0fiNNBEEB1KKZLsfi0KTi1CMG7H7duCTjthKJQJzK/2D4qkjyzUfpuc0BLuEPz5tunbi+Wraud4gH/IDmH4gEbUzzf9uRc2q7vxLyu/aNbhkO3bbecv2LbkqN4y2nkygnsJR6QIuxxJoz5biZyHmZ6R3fxT5uFXnVr3O3E0R79rzO2kbr289AOx6w==";
}
