package app.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.application.AKApplication;
import ak.db.DataBaseHelper;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Logs an account in on the stand-in server and opens its database, as the login does. */
public final class SignedIn {
    private SignedIn() {
    }

    public static void as(String account) {
        assertTrue(XMPPConnectionManager.getInstance().login(account, ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername(account);
        DataBaseHelper.initDBHelper(RuntimeEnvironment.getApplication(), "", account, 106);
        DataBaseHelper db = DataBaseHelper.getDataBaseHelper();
        UserManager.getInstance().initDbhelper(db);
        MessageManager.getInstance().init(RuntimeEnvironment.getApplication(), db);
        SessionManager.getInstance().init(db);
        AppConfigManager.getInstance().initDBHelper(db);
        AKApplication.setAppHadLogin(true);
    }

    public static void out() {
        AKApplication.setAppHadLogin(false);
        XMPPConnectionManager.getInstance().resetConnection();
        DataBaseHelper.destroy();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }
}
