package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.MessageManager;
import app.im.AliceAndBob;
import app.im.R;
import app.im.ServerRule;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
import java.util.List;

/** Alice's audio conference with bob: its members' page invites him again and removes him. */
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
        VoIpManager.getInstance().setCurrentCall(null);
        accounts.logOut();
    }

    /** The next call control message bob gets, of the type expected. */
    private JSONObject bobGets(String ctrl) throws Exception {
        Message m = accounts.nextToBob();
        while (m != null && !ctrl.equals(MessageManager.getStringProperty(m, "message.prop.ctrl.msgtype"))) {
            m = accounts.nextToBob();
        }
        assertNotNull(ctrl, m);
        return JSON.parseObject(m.getBody());
    }

    /** Taps the view of the member's row a second after the last tap (the page drops faster taps). */
    private static void tap(RecyclerView members, int row, int id) throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        members.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 480, 800);
        members.findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
    }

    @Test
    public void aMemberIsInvitedAgainAndRemoved() throws Exception {
        // the contact picker starts the conference with the contacts picked
        VoIpManager.getInstance().launchAVConference(new ArrayList<>(List.of("bob")), null, false, false);
        String id = bobGets("mcu_invite").getString("id");
        assertEquals(VoIpManager.getInstance().getmCurrentCall().akeyCallId, id);

        SipConferenceManageActivity page = Robolectric.buildActivity(SipConferenceManageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SipConferenceManageActivity.class)).setup().get();
        RecyclerView members = page.findViewById(R.id.conference_member);
        assertEquals(2, members.getAdapter().getItemCount());
        int bob = VoIpManager.getInstance().getmCurrentCall().callees.indexOf(
                VoIpManager.getInstance().getmCurrentCall().getCallParty("bob"));

        tap(members, bob, R.id.voip_join_status_view);
        assertEquals(id, bobGets("mcu_invite").getString("id"));

        tap(members, bob, R.id.voip_hungup_view);
        assertEquals(id, bobGets("voip_kick").getString("call_id"));
        assertEquals(1, members.getAdapter().getItemCount());
        assertEquals(null, VoIpManager.getInstance().getmCurrentCall().getCallParty("bob"));
    }
}
