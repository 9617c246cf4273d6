/*
 * Sends a picture from alice to bob and checks how bob sees it. Alice's chat receives a generated
 * JPEG as the image picker's result and waits for the send to succeed. Bob, offline until then,
 * signs in through the app, receives the message, opens his chat and taps the picture's row. The
 * preview must then show a zoomable SubsamplingScaleImageView, and the cached download must be as
 * long as the file alice sent. tearDown undoes secure mode and both sign-ins whether or not the
 * test reached them.
 */
package im.ui.view;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ChatImagePreviewActivity;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.LoginHelper;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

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
import java.util.Collections;
import java.util.List;

/** A picture received in a chat opens in the preview, fetched from the file store, and can be zoomed. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob accounts;

    @After
    public void tearDown() {
        SecureMode.off();
        // accounts is null once alice has already logged out mid-test, so the second logout is
        // skipped; bob's app login is ended separately.
        if (accounts != null) accounts.logOut();
        LoginHelper.logOut();
    }

    private static ChatActivity openChatWith(String jid) {
        // startChatActivity needs a caller, and Robolectric records the intent it starts instead
        // of launching it, so the chat is built from that recorded intent.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, jid, null, "single", null);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aReceivedPictureIsPreviewedZoomable() throws Exception {
        accounts = new AliceAndBob(server);
        accounts.befriend();
        // Bob's plain connection is dropped so the picture can reach him only when he signs in
        // through the app later.
        accounts.bob.disconnect();
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "view.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 200 by 150 bitmap compressed at quality 90 gives a real JPEG file whose length is
            // compared at the end.
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SecureMode.on(); // the chat shows its tools and list only in the key's security mode, which stays on for bob
        // Alice sends it from her chat, as the image picker hands it back.
        ChatActivity chat = openChatWith("bob@im.local");
        chat.findViewById(R.id.image_sml_btn).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The image button starts the picker for a result; answering it with the file's path under
        // "imageUrl" is what makes the chat send the picture.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(image.getPath()))));
        // The wait ends when the first message in alice's chat with bob reports "success".
        assertTrue(waitFor(() -> "success".equals(MessageManager.getInstance().getMessagesWith("bob@im.local").get(0).getStatus())));
        chat.finish();
        // Alice must be signed out before bob signs in through the same app; setting accounts to
        // null keeps tearDown from logging her out twice.
        accounts.logOut();
        accounts = null;

        LoginHelper.logIn("bob");
        assertTrue(waitFor(() -> MessageManager.getInstance().getMessagesWith("alice@im.local").size() == 1));
        UserManager.getInstance().syncContactsFromRoster();
        ChatActivity bobsChat = openChatWith("alice@im.local");
        RecyclerView list = bobsChat.findViewById(R.id.chat_message_list);
        int last = list.getAdapter().getItemCount() - 1;
        // The list is never laid out in this test, so the newest row is created and bound by hand
        // from the adapter, using the view type of the last position.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(last));
        list.getAdapter().bindViewHolder(row, last);
        row.itemView.findViewById(R.id.views_chat_content).performClick();
        // Tapping the picture starts the preview; its intent is checked and then used to build the
        // preview activity.
        Intent open = shadowOf(bobsChat).getNextStartedActivity();
        assertEquals(ChatImagePreviewActivity.class.getName(), open.getComponent().getClassName());

        ChatImagePreviewActivity preview = Robolectric.buildActivity(ChatImagePreviewActivity.class, open).setup().get();
        ViewPager pager = preview.findViewById(R.id.chat_image_pager);
        PhotoPreview page = (PhotoPreview) pager.getChildAt(0);
        ViewGroup frame = (ViewGroup) page.getChildAt(0);
        // The frame's first child becomes a SubsamplingScaleImageView only after the picture has
        // loaded, so it is polled rather than read at once.
        assertTrue(waitFor(() -> frame.getChildAt(0) instanceof SubsamplingScaleImageView));
        SubsamplingScaleImageView shown = (SubsamplingScaleImageView) frame.getChildAt(0);
        assertTrue(shown.isZoomEnabled());
        assertTrue(shown.getMaxScale() > 1f);
        // the picture came from the file store, the same bytes alice sent
        List<ChatMessage> got = MessageManager.getInstance().getMessagesWith("alice@im.local");
        // The download is looked up in the image cache by the message's unique id, and its length
        // is compared with the sent file's.
        String fetched = ak.im.sdk.manager.GlideImageManager.getInstance().getCachedPath(got.get(0).getUniqueId(), false);
        assertEquals(image.length(), new File(fetched).length());
    }
}
