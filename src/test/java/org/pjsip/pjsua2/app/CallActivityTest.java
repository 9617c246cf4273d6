/*
 * Runs voice calls between alice in the app and bob on a raw XMPP connection, with call signalling
 * carried as chat messages. callBob taps the call button on bob's profile and builds the call
 * screen from the started intent. bobGets reads bob's incoming messages until it finds one with
 * the wanted control type, and bobSends answers with a stanza marked the same way. The tests cover
 * an outgoing call that alice hangs up, with its record then checked in the chat, an incoming call
 * that bob ends, and the mute and loudspeaker toggles. tearDown clears the current call so the
 * next test starts with none.
 */
package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.UserInfoActivity;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.R;
import app.im.Reach;
import app.im.SecureMode;
import app.im.ServerRule;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** One-to-one voice calls between alice, in the app, and bob, on a plain XMPP connection. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;
    private ServiceController<AKCoreService> service;

    /** The core service, as the app starts it, listens for alice's messages; then both sign in. */
    @Before
    public void logIn() throws Exception {
        // create() runs onCreate only; it runs before the sign-in below so the listening is in
        // place when alice's session begins.
        service = Robolectric.buildService(AKCoreService.class).create();
        server.server.garderex().setSetting("voip", "true"); // the server offers calls
        accounts = new AliceAndBob(server);
        accounts.befriend();
        // The server config is reloaded after sign-in so the voip setting above is seen; the test
        // requires the call to return 0.
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        // Record-audio is granted beforehand because a voice call uses the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // VoIpManager is a singleton whose current call would otherwise outlive the test, so the
        // call is cleared before the sessions end.
        VoIpManager.getInstance().setCurrentCall(null);
        SecureMode.off();
        accounts.logOut();
        service.destroy();
    }

    /** Taps the voice call button on bob's page, which shows it in the secure mode; the call screen it opens. */
    private CallActivity callBob() throws InterruptedException {
        SecureMode.on();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startUserInfoActivity(caller, "bob@" + server.server.getDomain());
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        Reach.tap(info.findViewById(R.id.btn_voip));
        // The call screen is read from the application's started activities, not the profile's, so
        // openedCallScreen serves both outgoing and incoming calls.
        return openedCallScreen();
    }

    private static CallActivity openedCallScreen() {
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null here means no call screen was started at all.
        assertNotNull(call);
        return Robolectric.buildActivity(CallActivity.class, call).setup().get();
    }

    /** The next call control message bob gets, of the type expected. */
    private JSONObject bobGets(String ctrl) throws Exception {
        Message m = accounts.nextToBob();
        // Messages of other control types are skipped. When nextToBob returns null the loop stops,
        // and the assertion fails with the wanted type as its message.
        while (m != null && !ctrl.equals(MessageManager.getStringProperty(m, "message.prop.ctrl.msgtype"))) {
            m = accounts.nextToBob();
        }
        assertNotNull(ctrl, m);
        return JSON.parseObject(m.getBody());
    }

    /** Bob's client sends alice a call control message, as the app's clients and the server do. */
    private void bobSends(String ctrl, JSONObject body) throws Exception {
        Message m = new Message(JidCreate.from("alice@" + server.server.getDomain()), Message.Type.chat);
        m.setBody(body.toJSONString());
        // These two properties mark the stanza as a control message and give its type, the same
        // properties that bobGets filters alice's messages by.
        MessageManager.addProperty(m, "message.prop.type", "message.prop.type.ctrl");
        MessageManager.addProperty(m, "message.prop.ctrl.msgtype", ctrl);
        accounts.bob.sendStanza(m);
    }

    private static JSONObject callId(String id) {
        JSONObject o = new JSONObject();
        o.put("call_id", id);
        return o;
    }

    /** Taps the view a second after the last tap (the screen drops faster taps). */
    private static void tap(Activity screen, int id) throws InterruptedException {
        Thread.sleep(1000);
        Reach.tap(screen.findViewById(id));
    }

    /**
     * A missing current call counts as not being in a call.
     */
    private static boolean inCall() {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        return call != null && call.isConnected();
    }

    @Test
    public void aVoiceCallRingsTheContactWhoAnswersAndTheCallerHangsUp() throws Exception {
        CallActivity screen = callBob();
        String id = bobGets("voip_invite").getString("call_id");
        // The invite's call_id must match the id alice's current call holds, since bob's accept
        // and alice's hangup refer to the call by that id.
        assertEquals(VoIpManager.getInstance().getmCurrentCall().akeyCallId, id);
        bobSends("voip_accept", callId(id));
        // Bob's accept arrives asynchronously, so the connection is polled.
        assertTrue(AliceAndBob.waitFor(CallActivityTest::inCall));
        Reach.tap(screen.findViewById(R.id.buttonHangup));
        // Alice's hangup must reach bob with the same call id.
        assertEquals(id, bobGets("voip_hangup").getString("call_id"));
        assertTrue(screen.isFinishing());
        // the call's record is left in the chat with bob
        assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith("bob@" + server.server.getDomain())
                .stream().anyMatch(m -> "ak_call".equals(m.getType()) && AKCallInfo.ACCEPTED.equals(m.getCallInfo().getCallStatus()))));
        // and shows there as a call (a person's chat lists its messages in the secure mode, still on)
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, "bob@" + server.server.getDomain(), null, "single", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        // The adapter may be attached after setup, so the test waits both for it to exist and for
        // its first row.
        assertTrue(AliceAndBob.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        int last = list.getAdapter().getItemCount() - 1;
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(last));
        // The newest row is created and bound by hand from the adapter, and its text must be the
        // call label.
        list.getAdapter().bindViewHolder(row, last);
        assertEquals(chat.getString(R.string.views_chat_call), ((TextView) row.itemView.findViewById(R.id.views_chat_text)).getText().toString());
    }

    @Test
    public void anIncomingCallIsAnsweredAndEndsWhenTheCallerHangsUp() throws Exception {
        JSONObject invite = callId("call-1");
        invite.put("caller", "bob");
        // caller is bob's bare name, and call_type "audio_p2p" marks a one-to-one voice call.
        invite.put("call_type", "audio_p2p");
        bobSends("voip_invite", invite);
        // peek leaves the intent in place, so openedCallScreen can still take it.
        assertTrue(AliceAndBob.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        CallActivity screen = openedCallScreen();
        Reach.tap(screen.findViewById(R.id.buttonAccept));
        assertEquals("call-1", bobGets("voip_accept").getString("call_id"));
        // This is checked at once, after bobGets has already waited for alice's accept.
        assertTrue(inCall());
        bobSends("voip_hangup", callId("call-1"));
        assertTrue(AliceAndBob.waitFor(screen::isFinishing));
        // Bob's hangup must leave alice with no current call.
        assertEquals(null, VoIpManager.getInstance().getmCurrentCall());
    }

    @Test
    public void muteAndHandsFreeSwitchDuringTheCall() throws Exception {
        CallActivity screen = callBob();
        bobSends("voip_accept", callId(bobGets("voip_invite").getString("call_id")));
        assertTrue(AliceAndBob.waitFor(CallActivityTest::inCall));
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        // The starting loudspeaker state is recorded rather than assumed, and each control is
        // tapped twice so both directions are checked.
        boolean speaker = call.isLoudspeaker();
        tap(screen, R.id.button_mute);
        assertTrue(call.isLocalMute());
        tap(screen, R.id.button_loudspeaker);
        assertEquals(!speaker, call.isLoudspeaker());
        tap(screen, R.id.button_loudspeaker);
        assertEquals(speaker, call.isLoudspeaker());
        tap(screen, R.id.button_mute);
        assertFalse(call.isLocalMute());
    }
}
