/*
 * Signs an account in against the server that ServerRule configured, then prepares the app's
 * storage for it. as asserts that the login succeeds before it opens the account's database and
 * hands that one helper to the user, group, message, session and config managers. Only after that
 * does it mark the app as logged in. out clears that mark, resets the connection and destroys the
 * database.
 */
package app.im;

import static org.junit.Assert.assertTrue;

import ak.application.AKApplication;
import ak.db.DataBaseHelper;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;


import org.robolectric.RuntimeEnvironment;


/** Logs an account in on the stand-in server and opens its database, as the login does. */
public final class SignedIn {
    private SignedIn() {
    }

    public static void as(String account) {
        assertTrue(XMPPConnectionManager.getInstance().login(account, ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername(account);
        // Opened only after the login succeeded; every manager below takes this same instance, so
        // it must exist first.
        DataBaseHelper.initDBHelper(RuntimeEnvironment.getApplication(), "", account, 106);
        DataBaseHelper db = DataBaseHelper.getDataBaseHelper();
        UserManager.getInstance().initDbhelper(db);
        GroupManager.getInstance().initDbHelper(db);
        MessageManager.getInstance().init(RuntimeEnvironment.getApplication(), db);
        SessionManager.getInstance().init(db);
        AppConfigManager.getInstance().initDBHelper(db);
        // Set last, so the flag only holds once every manager has its database.
        AKApplication.setAppHadLogin(true);
    }

    public static void out() {
        AKApplication.setAppHadLogin(false);
        XMPPConnectionManager.getInstance().resetConnection();
        DataBaseHelper.destroy();
    }
}
