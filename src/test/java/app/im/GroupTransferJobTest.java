/*
 * Runs AppStart's script: alice makes a group with bob, opens its info, picks bob under transfer
 * of ownership and confirms with Yes. The test then checks the toast and the info screen's owner
 * and exit labels.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.GroupInfoActivity;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Handing a group over, from the README's start command: the owner picks bob in the group's info, and bob owns it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupTransferJobTest {
    @Test
    public void theOwnerHandsTheGroupOverToBob() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.SIGNED_IN + "click:more_btn;click:group_chat;tap:Bob;click:confirm_btn;click:chat_title_more;"
                + "click:transfer_group_owner_layout;tap:Bob;tap:Yes");
        assertTrue(start.activity instanceof GroupInfoActivity);
        // The toast text is compared word for word.
        assertEquals("Ownership transferred to Bob", ShadowToast.getTextOfLatestToast());
        // After the transfer, the owner label shows bob's display name.
        assertEquals("Bob", ((TextView) start.activity.findViewById(R.id.group_owner_text)).getText().toString());
        assertEquals("Leave group", ((TextView) start.activity.findViewById(R.id.exit_group_btn)).getText().toString()); // no longer "Dissolve"
    }
}
