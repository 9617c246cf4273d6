package app.im;

import ak.im.sdk.manager.AppConfigManager;

import android.content.Context;
import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import imserver.ImServer;

/**
 * Starts the stand-in IM server on the loopback address with two accounts, and points the app's
 * server settings at it.
 */
public class ServerRule extends ExternalResource {
    public static final String PASSWORD = "secret";
    public final ImServer server = new ImServer("im.local");

    @Override
    protected void before() throws Throwable {
        // Robolectric empties the main looper after each test. A delivery of the event bus's
        // main-thread events that an earlier test's threads queued there late is lost with it, and
        // the bus, still waiting for it, hands no later main-thread event on: give it one.
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        Handler handler = (Handler) poster.get(EventBus.getDefault());
        handler.sendMessage(handler.obtainMessage());
        server.addAccount("alice", PASSWORD);
        server.addAccount("bob", PASSWORD);
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString(AppConfigManager.KEY_SERVER_HOST, "127.0.0.1")
                .putInt(AppConfigManager.KEY_XMPP_PORT, server.getPort())
                .putInt(AppConfigManager.KEY_HTTP_PORT, server.files().getPort())
                .putString(AppConfigManager.KEY_XMPP_DOMAIN, server.getDomain())
                .commit();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
