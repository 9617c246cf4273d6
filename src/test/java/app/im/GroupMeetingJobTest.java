/*
 * Drives the app through AppStart with muc_audio and voip set to true. Alice makes a group with
 * bob, flips switch_btn_muc_member in its settings, starts an audio conference with bob from the
 * chat, opens and leaves its manage screen, then hangs up and leaves; the app must end on the
 * group chat with no current call.
 */
package app.im;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.GroupChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.app.VoIpManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A group's audio conference, from the README's start command: with bob, its manage screen, then leaving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupMeetingJobTest {
    @Test
    public void theGroupsAudioConferenceOpensItsManageScreenAndHangsUp() throws Throwable {
        AppStart start = new AppStart();
        start.run("muc_audio=true,voip=true", AppStart.SIGNED_IN + "click:more_btn;click:group_chat;tap:Bob;click:confirm_btn;"
                + "click:chat_title_more;click:switch_btn_muc_member;back;back;click:tab_message_layout;tap:Alice, Bob;"
                + "click:chat_add_more_btn;tap:Audio conference;tap:Bob;click:confirm_btn;click:video_conf_mg_img_btn;back;"
                + "click:conference_hangup;tap:Leave the conference");
        assertTrue(start.activity instanceof GroupChatActivity);
        // A null current call shows the hang-up ended the conference's call.
        assertNull(VoIpManager.getInstance().getmCurrentCall());
    }
}
