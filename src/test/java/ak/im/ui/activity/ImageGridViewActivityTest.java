package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.MessageManager;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.AppStart;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** Images picked in the image grid are sent, and the other account gets the image message. */
@RunWith(RobolectricTestRunner.class)
public class ImageGridViewActivityTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob both;

    @After
    public void tearDown() {
        SecureMode.off();
        if (both != null) both.logOut();
    }

    /** One picture in the phone's media store. */
    private static void aPictureOnThePhone() throws Exception {
        Robolectric.setupContentProvider(AppStart.PhoneMedia.class, MediaStore.AUTHORITY); // as the start command's phone holds it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Picks the one picture in the grid that the caller opened, confirms, and hands the result back. */
    private static void pickTheFirstPicture(Activity caller) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(17, pick.requestCode);
        ImageGridViewActivity grid = Robolectric.buildActivity(ImageGridViewActivity.class, pick.intent).setup().get();
        GridView images = grid.findViewById(R.id.image_grid_view);
        assertTrue(waitFor(() -> images.getAdapter() != null && images.getAdapter().getCount() == 1));
        images.measure(0, 0);
        images.layout(0, 0, 1080, 1920);
        images.getChildAt(0).performClick();
        assertTrue(waitFor(() -> grid.findViewById(R.id.button_confirm).isEnabled()));
        grid.findViewById(R.id.button_confirm).performClick();
        assertTrue(waitFor(grid::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        shadowOf(caller).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
    }

    /** Bob got an image message whose file is in the server's file store. */
    private void assertBobGetsTheImage() throws Exception {
        Message received = both.nextToBob();
        assertNotNull(received);
        assertEquals("image", MessageManager.getStringProperty(received, "message.prop.im.msgtype"));
        // the image went to the file store, and the message names it there
        String key = JSON.parseObject(received.getBody()).getString("key");
        assertNotNull(key);
        assertNotNull(server.server.files().file(key));
    }

    @Test
    public void aPickedImageReachesTheOtherAccount() throws Exception {
        both = new AliceAndBob(server);
        aPictureOnThePhone();
        // The broadcast sends only in the secure mode, which a bound hardware key turns on.
        SecureMode.on();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewBroadcastActivity.class);
        intent.putStringArrayListExtra("aim_user_list", new ArrayList<>(Collections.singletonList("bob@im.local")));
        NewBroadcastActivity broadcast = Robolectric.buildActivity(NewBroadcastActivity.class, intent).setup().get();
        broadcast.findViewById(R.id.image_sml_btn).performClick();
        pickTheFirstPicture(broadcast);
        assertBobGetsTheImage();
    }

    @Test
    public void anImagePickedInAChatReachesTheOtherAccount() throws Exception {
        both = new AliceAndBob(server);
        both.befriend();
        aPictureOnThePhone();
        SecureMode.on(); // the chat's tools send only in the key's security mode
        // As a contact's page opens the chat.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        chat.findViewById(R.id.image_sml_btn).performClick();
        pickTheFirstPicture(chat);
        assertBobGetsTheImage();
        assertTrue(waitFor(() -> "success".equals(MessageManager.getInstance().getMessagesWith("bob@im.local").get(0).getStatus())));
        assertEquals("image", MessageManager.getInstance().getMessagesWith("bob@im.local").get(0).getType());
    }
}
