/*
 * Runs AppStart with video_mcu set to true and video_server set to threetee. Alice makes a group
 * with bob, starts a video call with him from the group chat and hangs up; the app must return to
 * the group chat with no ThreeTee call left.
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

/** A group's video meeting, from the README's start command: with bob, its screen stays until its hang-up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupVideoMeetingJobTest {
    @Test
    public void theGroupsVideoMeetingStaysOpenUntilItsHangUp() throws Throwable {
        AppStart start = new AppStart();
        start.run("video_mcu=true,video_server=threetee", AppStart.SIGNED_IN + "click:more_btn;click:group_chat;tap:Bob;click:confirm_btn;"
                + "click:chat_add_more_btn;tap:Video call;tap:Bob;click:confirm_btn;click:buttonHangup");
        assertTrue(start.activity instanceof GroupChatActivity);
        // getCurrentThreeTeeCall is null once the hang-up has ended the meeting.
        assertNull(VoIpManager.getInstance().getCurrentThreeTeeCall());
    }
}
