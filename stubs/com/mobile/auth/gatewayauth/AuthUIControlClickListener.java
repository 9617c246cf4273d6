// Stand-in for the phone-number sign-in SDK's authorization-page click callback (not served).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String data);
}
