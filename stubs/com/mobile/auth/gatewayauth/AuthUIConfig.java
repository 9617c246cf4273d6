// Stand-in for the phone-number sign-in SDK's authorization-page settings (not served). The
// stand-in shows no authorization page, so the builder accepts the settings and keeps none.
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;

/**
 * The builder drops every setting, and create gives an empty config, whereas the SDK's builder
 * keeps each value to lay out its page.
 */
public class AuthUIConfig {

    private AuthUIConfig() {
    }

    /** Collects the page settings; each setter returns the builder. */
    public static class Builder {
        public Builder setDialogBottom(boolean dialogBottom) { return this; }
        public Builder setPackageName(String packageName) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setNavText(String text) { return this; }
        public Builder setNavTextColor(int color) { return this; }
        public Builder setNavReturnImgPath(String path) { return this; }
        public Builder setNavTextSizeDp(int size) { return this; }
        public Builder setLogoOffsetY(int offset) { return this; }
        public Builder setLogoWidth(int width) { return this; }
        public Builder setLogoHeight(int height) { return this; }
        public Builder setLogoImgPath(String path) { return this; }
        public Builder setLogoImgDrawable(Drawable drawable) { return this; }
        public Builder setSloganText(String text) { return this; }
        public Builder setSloganTextColor(int color) { return this; }
        public Builder setSloganTextSizeDp(int size) { return this; }
        public Builder setSloganOffsetY(int offset) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNumberSizeDp(int size) { return this; }
        public Builder setNumFieldOffsetY(int offset) { return this; }
        public Builder setLogBtnText(String text) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        public Builder setLogBtnTextSizeDp(int size) { return this; }
        public Builder setLogBtnWidth(int width) { return this; }
        public Builder setLogBtnHeight(int height) { return this; }
        public Builder setLogBtnBackgroundPath(String path) { return this; }
        public Builder setLogBtnOffsetY(int offset) { return this; }
        public Builder setSwitchAccText(String text) { return this; }
        public Builder setSwitchAccTextColor(int color) { return this; }
        public Builder setSwitchAccTextSizeDp(int size) { return this; }
        public Builder setSwitchOffsetY(int offset) { return this; }
        public Builder setPrivacyBefore(String text) { return this; }
        public Builder setCheckedImgPath(String path) { return this; }
        public Builder setUncheckedImgPath(String path) { return this; }
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyTwo(String name, String url) { return this; }
        public Builder setVendorPrivacyPrefix(String prefix) { return this; }
        public Builder setVendorPrivacySuffix(String suffix) { return this; }
        public Builder setAppPrivacyColor(int baseColor, int linkColor) { return this; }
        public Builder setPrivacyConectTexts(String[] texts) { return this; }
        public Builder setPrivacyOperatorIndex(int index) { return this; }
        public Builder setPrivacyState(boolean checked) { return this; }
        public Builder setAuthPageActIn(String enterAnim, String exitAnim) { return this; }
        public Builder setAuthPageActOut(String enterAnim, String exitAnim) { return this; }

        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
