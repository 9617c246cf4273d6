/*
 * Keeps a voice call alive as a foreground service that shows a call notification. onCreate builds
 * the notification through NoticeManager and promotes the service with id 10, and onDestroy clears
 * the notification with that same id. onStartCommand stops the service when it gets a null intent
 * or the "stop_fg_service" action. START_NOT_STICKY keeps the system from recreating it after a
 * kill. Binding is not supported.
 */
package ak.im.service;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.sdk.manager.NoticeManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class VoipFgService extends Service {
    private Notification notification=null;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("VoipFgService","create notification service");
        // The notification must exist before startForeground, because both calls below pass it
        // under id 10.
        notification= NoticeManager.getInstance().dispatchVoipCallNotify(this,
                ResourceUtils.getString(ContextBroadcaster.getResource(),R.string.notice_voice_call),10);
        // Android 14 and later take an explicit foreground service type, and microphone is
        // declared here. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(10, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(10, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("VoipFgService","destroy notification service");
        NoticeManager.getInstance().clearVoipCallNotify(10);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With no intent there is no command to act on, so the service ends itself.
        if (intent == null) {
            Log.i("VoipFgService","intent is null, stop the service");
            stopSelf();
        }
        else if ("stop_fg_service".equals(intent.getAction())) {
            Log.w("VoipFgService","onStartCommand -> STOP");
            // Passing true also removes the notification, before stopSelf leads to onDestroy.
            stopForeground(true);
            stopSelf();
        }else {
            Log.w("VoipFgService","onStartCommand -> START");
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
