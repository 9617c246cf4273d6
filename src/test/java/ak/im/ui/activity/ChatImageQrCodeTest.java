/*
 * Checks that a picture carrying a QR code, sent by alice to bob, can be read from the message's
 * long-press menu and opens the web screen with the encoded link. The picture is made with
 * QrCodeUtils, written as a PNG, and handed to the chat as the image picker's 'imageUrl' answer;
 * the test waits for the upload to succeed. It then binds the last row of the message list,
 * long-presses its content, finds the menu entry whose op type is 15, clicks it and idles the main
 * looper before reading the screen that was started.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.MsgLongClickMenuItem;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.QrCodeUtils;
import app.im.AliceAndBob;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A QR code in a chat's picture is recognised from the picture's long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageQrCodeTest {
    /**
     * A fresh test server for each test.
     */
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @After
    public void tearDown() {
        SecureMode.off();
        // Logs out only if the accounts were made; a failure in their constructor leaves the field
        // null.
        if (accounts != null) accounts.logOut();
    }

    @Test
    public void theLinkInAPicturesCodeOpensInTheWebScreen() throws Exception {
        accounts = new AliceAndBob(server);
        accounts.befriend();
        SecureMode.on(); // a person's chat lists its messages in the secure mode
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The link is encoded into a QR bitmap and saved as a lossless PNG at quality 100, so
            // the picture keeps every pixel of the code.
            QrCodeUtils.encodeAsBitmap("https://example.org/menu", null).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // alice sends the picture from her chat with bob, as the image picker hands it back
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        chat.findViewById(R.id.image_sml_btn).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image.getPath());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imageUrl", picked));
        // Waits for any message with bob to reach 'success'; only the one picture is sent here.
        assertTrue(waitFor(() -> MessageManager.getInstance().getMessagesWith("bob@im.local").stream()
                .anyMatch(m -> "success".equals(m.getStatus()))));

        // a long press on the picture in the list, then the menu's QR code entry
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        // The adapter may fill only after the upload completes, so its count is polled rather than
        // read once.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 0));
        // The newest message sits at the adapter's last position; with one message that is index
        // 0.
        int last = list.getAdapter().getItemCount() - 1;
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(last));
        list.getAdapter().bindViewHolder(row, last);
        // The long press goes to the content view, the part of the row that opens the menu.
        row.itemView.findViewById(R.id.views_chat_content).performLongClick();
        assertTrue(waitFor(chat::isLongClickPopupShowing));
        ListView menu = (ListView) chat.getLongClickPopupWindow().getContentView();
        int entry = 0;
        while (((MsgLongClickMenuItem) menu.getAdapter().getItem(entry)).getmOpType() != 15) entry++;
        // Position and id are both the index found, as the list would report them for a tap on
        // that entry.
        menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
        // Idling the main looper runs the work the click posted, so the web screen's start is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The web screen gets the decoded text in its 'url' extra, which must equal the encoded
        // link exactly.
        assertEquals("https://example.org/menu", web.getStringExtra("url"));
    }
}
