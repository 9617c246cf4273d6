/*
 * Records a video clip in alice's chat with bob and checks that bob receives it. The Config line
 * swaps in PhoneCamera's camera device and recorder. Before each test AliceAndBob logs both
 * accounts in, makes them friends and registers the cameras; afterwards security mode is switched
 * off and the accounts log out. The test hands the chat's request to the recorder, drives it by
 * taps while PhoneCamera gives its TextureViews their surfaces, and passes the recorder's result
 * back to the chat.
 */
package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.utils.GardeRexUtils;

import android.app.Activity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The chat's video recorder, on the phone's camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.Device.class, PhoneCamera.Recorder.class})
public class NewMediaRecordActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @Before
    public void logIn() throws Exception {
        accounts = new AliceAndBob(server);
        accounts.befriend();
        PhoneCamera.install();
    }

    @After
    public void tearDown() {
        SecureMode.off();
        accounts.logOut();
    }

    /** From bob's chat: record, a stop too soon is refused, a stop after two seconds keeps the clip, and "Send" sends it to bob. */
    @Test
    public void aClipRecordedInBobsChatReachesBob() throws Exception {
        SecureMode.on(); // the chat's tools send only in the key's security mode
        // startChatActivity needs an activity to start the chat from; the intent it starts is then
        // used to build the chat.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        Reach.tap(chat.findViewById(R.id.video_sml_btn));
        // The recorder is started for a result; the same request is used below to hand its result
        // back to the chat.
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        NewMediaRecordActivity recorder = Robolectric.buildActivity(NewMediaRecordActivity.class, asked.intent).setup().get();
        Reach.frame();
        PhoneCamera.surfaces(recorder.getWindow().getDecorView()); // the preview opens the back camera
        // The stop button stays hidden until recording starts.
        assertFalse(recorder.findViewById(R.id.recordStop).isShown());
        Reach.tap(recorder.findViewById(R.id.record_switch));
        assertFalse(recorder.findViewById(R.id.record_switch).isShown());
        Reach.tap(recorder.findViewById(R.id.recordStop));
        assertEquals("The recording is too short", ShadowToast.getTextOfLatestToast());
        TextView time = Reach.shown(recorder.findViewById(R.id.record_time));
        // The recorder shadow writes one byte for each millisecond between start and stop, so a
        // clip stopped once the timer shows 00:02 lasts about 2000 ms.
        assertTrue(AliceAndBob.waitFor(() -> time.getText().toString().equals("00:02"))); // as the user waits
        Reach.tap(recorder.findViewById(R.id.recordStop));
        PhoneCamera.surfaces(recorder.getWindow().getDecorView()); // the clip's playback
        Reach.shown(recorder.findViewById(R.id.play_switch));
        Reach.tap(recorder.findViewById(R.id.send_switch));
        assertTrue(AliceAndBob.waitFor(recorder::isFinishing));
        ShadowActivity done = shadowOf(recorder);
        // Robolectric does not route the result back on its own, so the recorder's result code and
        // intent are handed to the chat here; bob is expected to get the clip after this.
        shadowOf(chat).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
        Message got = accounts.nextToBob();
        assertNotNull(got);
        assertEquals("video", MessageManager.getStringProperty(got, "message.prop.im.msgtype"));
        // The message body is JSON whose key field names the uploaded file on the server.
        assertNotNull(server.server.files().file(JSON.parseObject(got.getBody()).getString("key")));
    }
}
