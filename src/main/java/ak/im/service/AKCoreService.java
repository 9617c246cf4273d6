package ak.im.service;

import ak.application.AKApplication;
import ak.im.utils.Log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's long-running service; it keeps the SDK's work alive while the screens come and go.
 */
public class AKCoreService extends Service {
    private static final String TAG = "AKCoreService";

    @Override
    public void onCreate() {
        super.onCreate();
        AKApplication.coreServiceRunning = true;
        Log.i(TAG, "core service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AKApplication.coreServiceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
