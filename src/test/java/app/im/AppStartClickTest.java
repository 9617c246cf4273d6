package app.im;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command's click, as a finger presses: not on a disabled view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartClickTest {
    /** The forgotten password's "Confirm" stays disabled while a field is empty: a click on it fails, naming it. */
    @Test
    public void aClickOnADisabledViewFailsWithItsId() throws Throwable {
        AppStart start = new AppStart();
        try {
            start.run("", "click:tvAgree;type:accountInput=13800000001;click:forgetPassword;type:new_pwd_1=Renewed123;click:confirm_btn");
            throw new AssertionError("the last step pressed a disabled view");
        } catch (IllegalStateException e) {
            assertEquals("view confirm_btn is disabled on BonchatForgetPwdActivity: a finger can't press it", e.getMessage());
        }
    }
}
