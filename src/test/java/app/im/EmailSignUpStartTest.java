package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The sign-up by e-mail, as the README's run takes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailSignUpStartTest {
    /** The sign-up's form switches to the e-mail, whose mailed code and "Sign up" sign the account up; a wrong code is refused. */
    @Test
    public void anAccountSignsUpByEMailAndLogsIn() throws Throwable {
        AppStart start = new AppStart();
        start.run("register_user=true", "click:tvAgree;click:tv_server;type:input=demo;click:ensureSearch;click:selectServerTV;"
                + "click:tv_sign_up;type:accountInput=13800000009;click:get_code;click:change_sign_method;click:to_email;"
                + "type:accountInput=dave@example.com;click:get_code;type:codeInput=x{mail};click:sign_continue;"
                + "type:codeInput={mail};click:sign_continue;type:codeInput=Signup123;type:nickNameInput=Dave;tap:Sign up");
        assertTrue(ShadowToast.showedToast("The code is wrong or has expired."));
        assertTrue(start.activity instanceof MainActivity);
        assertEquals("8613800000009", ak.im.sdk.manager.AppConfigManager.getInstance().getUsername());
    }
}
