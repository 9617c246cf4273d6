package app.im;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Alice's desktop session on her chats page, as the README's run shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopSessionStartTest {
    /** Alice's desktop shows on her chats page; its list opens the online sessions, and the desktop is logged out there. */
    @Test
    public void aDesktopSessionShowsOnTheChatsPageAndIsLoggedOutFromItsList() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.LOGIN + "alice:desktop;click:session_desktop;tap:All online sessions;back;"
                + "tap:desktop.win;tap:Confirm");
        assertTrue(start.activity instanceof MainActivity);
        assertFalse(start.activity.findViewById(R.id.session_desktop).isShown());
        assertFalse(start.server.server.getSessions().toString(), start.server.server.getSessions().toString().contains("desktop"));
    }
}
