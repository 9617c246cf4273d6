/*
 * bind builds an intent from packageName, copies every extra entry into it as string extras and
 * binds with BIND_AUTO_CREATE. The binder arrives later through onServiceConnected, which stores
 * it and tells the IpcConnection. getBinder is null until then and again after a disconnect or
 * unbind.
 */
package resources;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

/**
 * A bound service of another app, reached with the action "<package>.IPC_SERVICE".
 */
public class IpcService implements ServiceConnection {
    private final Context context;
    private final String packageName;
    private final String appName;
    private final HashMap<String, String> extra;
    private final IpcConnection connection;
    private IBinder binder;
    private boolean bound;

    public IpcService(Context context, String packageName, IpcConnection connection,
                      HashMap<String, String> extra, String appName) {
        this.context = context;
        this.packageName = packageName;
        this.connection = connection;
        this.extra = extra;
        this.appName = appName;
    }

    public boolean bind() {
        Intent intent = new Intent(packageName + ".IPC_SERVICE");
        // setPackage limits the action to that one app, so another app declaring the same action
        // is not bound.
        intent.setPackage(packageName);
        if (extra != null) {
            for (String key : extra.keySet()) {
                intent.putExtra(key, extra.get(key));
            }
        }
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        return bound;
    }

    public void unbind() {
        // unbindService runs only after a successful bind, since unbinding a connection never
        // bound throws; a second unbind does nothing.
        if (bound) {
            context.unbindService(this);
            bound = false;
            binder = null;
        }
    }

    public IBinder getBinder() {
        return binder;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        if (connection != null) connection.onConnected(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
        if (connection != null) connection.onDisconnected();
    }
}
