/*
 * Tests conference management with alice in the app and bob on a raw XMPP connection. The audio
 * test launches an empty conference and adds bob through the call screen's invite button and
 * contact picker, checking that bob gets an mcu_invite with the call's id. It then removes him on
 * the members page and checks the voip_kick and the shorter list. The video test turns on the
 * server's video conference settings, launches a video conference and invites bob from the call
 * screen's menu. pickBob and tap drive the picker and the member list.
 */
package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.UserListActivity;
import app.im.AliceAndBob;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Alice's audio conference: bob is added from the call screen and removed on the members' page; bob is invited to her video conference. */
@RunWith(RobolectricTestRunner.class)
public class SipConferenceManageActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @Before
    public void logIn() throws Exception {
        accounts = new AliceAndBob(server);
        accounts.befriend();
    }

    @After
    public void tearDown() {
        // VoIpManager keeps the current call between tests, so it is cleared before alice logs
        // out.
        VoIpManager.getInstance().setCurrentCall(null);
        accounts.logOut();
    }

    /** The next call control message bob gets, of the type expected. */
    private JSONObject bobGets(String ctrl) throws Exception {
        Message m = accounts.nextToBob();
        // Other control types are skipped; a null from nextToBob ends the loop and fails the
        // assertion, which is named after the wanted type.
        while (m != null && !ctrl.equals(MessageManager.getStringProperty(m, "message.prop.ctrl.msgtype"))) {
            m = accounts.nextToBob();
        }
        assertNotNull(ctrl, m);
        return JSON.parseObject(m.getBody());
    }

    /** Lays the member list out and taps the view of the member's row. */
    private static void tap(RecyclerView members, int row, int id) {
        // Pending main-thread work runs first so the adapter shows the latest members. A fixed 480
        // by 800 measure and layout then creates the row views, without which
        // findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idle();
        members.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 480, 800);
        members.findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
    }

    /** Picks bob on the call's member picker and confirms. */
    private static void pickBob(UserListActivity picker) {
        ListView list = picker.findViewById(R.id.contacts_list);
        int row = -1;
        // Every row is scanned and the last User named bob wins; with no match, row stays -1 and
        // getView fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof User && "bob".equals(((User) item).getName())) row = i;
        }
        // The row's view is created from the adapter because the ListView is never laid out, and
        // performItemClick selects the row as a tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        picker.findViewById(R.id.confirm_btn).performClick();
    }

    @Test
    public void aMemberIsAddedFromTheCallScreenAndRemovedOnTheMembersPage() throws Exception {
        // the contact picker starts the conference with the contacts picked: none yet
        VoIpManager.getInstance().launchAVConference(new ArrayList<>(), null, false, false);
        // launchAVConference starts the call screen from the application, so its intent is taken
        // from there.
        CallActivity call = Robolectric.buildActivity(CallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The conference id is read now so it can be compared with the ids bob later receives.
        String id = VoIpManager.getInstance().getmCurrentCall().akeyCallId;

        call.findViewById(R.id.voip_invite_view).performClick();
        pickBob(Robolectric.buildActivity(UserListActivity.class, shadowOf(call).getNextStartedActivity()).setup().get());
        // The invite's id field must carry the conference's call id.
        assertEquals(id, bobGets("mcu_invite").getString("id"));

        // The members page is opened directly from the call screen, with no extras.
        SipConferenceManageActivity page = Robolectric.buildActivity(SipConferenceManageActivity.class,
                new Intent(call, SipConferenceManageActivity.class)).setup().get();
        RecyclerView members = page.findViewById(R.id.conference_member);
        // After the invite the list has two rows, one of them bob's.
        assertEquals(2, members.getAdapter().getItemCount());
        SipCall conference = VoIpManager.getInstance().getmCurrentCall();
        // Bob's row is his index in callees, so the list rows follow the callees order.
        tap(members, conference.callees.indexOf(conference.getCallParty("bob")), R.id.voip_hungup_view);
        // Tapping his hang-up button kicks bob: he is sent voip_kick with the same id, his row
        // disappears, and the call no longer has him as a party.
        assertEquals(id, bobGets("voip_kick").getString("call_id"));
        assertEquals(1, members.getAdapter().getItemCount());
        assertNull(conference.getCallParty("bob"));
    }

    @Test
    public void bobIsInvitedFromTheVideoConferencesMenu() throws Exception {
        // Both settings must be set and the config reloaded before the launch, whose true argument
        // asks for video.
        server.server.garderex().setSetting("video_mcu", "true");
        server.server.garderex().setSetting("video_server", "threetee");
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        VoIpManager.getInstance().launchAVConference(new ArrayList<>(), null, true, false);
        // The video conference is identified by its room id rather than akeyCallId.
        String id = VoIpManager.getInstance().getCurrentThreeTeeCall().getRoomId();
        // The taps come before the media engine answers the join.
        ThreeTeeCallActivity call = Robolectric.buildActivity(ThreeTeeCallActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().start().resume().get();
        call.findViewById(R.id.iv_other_op).performClick();
        // The menu button opens a popup window, and its invite entry is reached through the
        // application's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_invite).performClick();
        Intent invite = shadowOf(call).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), invite.getComponent().getClassName());
        // pickBob confirms the choice, after which bob must get an mcu_invite carrying the room
        // id.
        pickBob(Robolectric.buildActivity(UserListActivity.class, invite).create().start().resume().get());
        assertEquals(id, bobGets("mcu_invite").getString("id"));
    }
}
