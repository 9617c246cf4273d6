// Stand-in for the phone-number sign-in SDK (not served). No carrier sign-in service exists here:
// no authorization page opens, and every token request is answered through onTokenFailed.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    /** The failure this stand-in reports, in the SDK's JSON result form. */
    static final String UNAVAILABLE = "{\"code\":\"600011\",\"msg\":\"phone-number sign-in is not available\"}";

    private final TokenResultListener tokenResultListener;

    private PhoneNumberAuthHelper(TokenResultListener tokenResultListener) {
        this.tokenResultListener = tokenResultListener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    /** Answers on the main thread, as a later callback, that no token can be had. */
    public void getLoginToken(Context context, int timeoutMillis) {
        if (tokenResultListener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> tokenResultListener.onTokenFailed(UNAVAILABLE));
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
    }

    /** No authorization page is ever open, so there is none to close. */
    public void quitLoginPage() {
    }

    public void userControlAuthPageCancel() {
    }

    public void setAuthPageUseDayLight(boolean dayLight) {
    }

    public void keepAuthPageLandscapeFullSreen(boolean fullScreen) {
    }

    public void expandAuthPageCheckedScope(boolean expand) {
    }
}
