package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.MainActivity;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** A group's card, from the README's start command: alice, outside the group, asks to join from its preview, and its owner lets her in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupJoinJobTest {
    @Test
    public void aNonMemberAsksToJoinFromTheCardAndTheOwnerLetsHerIn() throws Throwable {
        AppStart start = new AppStart();
        start.run("", NoShotPreviewJobTest.SIGNED_IN + "bob:group=Hikers;click:tab_message_layout;tap:Bob;tap:[Contact card] Hikers;"
                + "click:request_join_group_btn;type:et_ver_tips=I am Alice;click:btn_send_ver_tips;bob:admit;back;click:tab_contacts_layout");
        assertTrue(start.activity instanceof MainActivity);
        List<View> shown = new ArrayList<>();
        AppStart.findText(start.activity.getWindow().getDecorView(), "Groups I joined(1)", shown);
        assertEquals(1, shown.size());
    }
}
