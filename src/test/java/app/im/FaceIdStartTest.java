package app.im;

import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.UserManager;
import ak.view.AKSwitchBtn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The fingerprint prompt, which the start's finger answers, as the README's run takes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneSensor.class)
public class FaceIdStartTest {
    private static final String LOGIN = "click:tvAgree;type:accountInput=alice;type:codeInput=secret;click:btn_login;";

    /** A passcode set after the login offers the fingerprint, which the owner's finger on the sensor switches on. */
    @Test
    public void theOwnersFingerSwitchesFaceIdOn() throws Throwable {
        AppStart start = new AppStart();
        start.run("", LOGIN + "tap:Set a passcode;type:account_passcode_input=135790;type:account_passcode_input=135790;"
                + "click:btn_submit;finger;click:tab_mine_layout;click:ll_start_settings;click:settings_security;"
                + "tap:Address: C0:4B:00:00:00:01;click:abkey_bind;key;tap:Yes;back;back;click:settings_privacy;click:layout_security_code");
        assertTrue(UserManager.getInstance().isBiometricEnable());
        assertTrue(((AKSwitchBtn) start.activity.findViewById(R.id.btn_face_id)).isChecked());
    }
}
