// Stand-in for a third phone maker's push SDK's notification-click screen (not served): with no
// push notification to hand over, it closes at once.
package com.xiaomi.mipush.sdk;

import android.app.Activity;
import android.os.Bundle;

public class NotificationClickedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
