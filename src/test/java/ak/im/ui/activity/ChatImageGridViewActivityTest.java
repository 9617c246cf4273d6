/*
 * Runs the chat's picture grid end to end against a test server: alice befriends bob, sends two
 * generated JPEGs through the chat's image button, and waits until both messages report success.
 * The test then binds the chat list's rows one by one until a tap on a row's content starts a
 * screen, which must be the image preview. The preview's grid button opens the grid. Picking the
 * grid's second cell must move the preview's pager to index 1 and finish the grid. The server
 * rule, the accounts field and secure mode are the state shared with tearDown, which undoes them
 * after each test.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.MessageManager;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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

/** The chat's image pager shows all the chat's pictures in a grid, and the one picked there is paged to. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageGridViewActivityTest {
    /**
     * A fresh server for each test; the accounts and chat screens below all talk to it.
     */
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Kept in a field so tearDown can log out even when the test fails partway; it stays null when
     * the failure comes before the accounts are made.
     */
    private AliceAndBob accounts;

    @After
    public void tearDown() {
        // Secure mode is switched off first, so the next test starts outside it.
        SecureMode.off();
        if (accounts != null) accounts.logOut();
    }

    @Test
    public void thePicturePickedInTheGridIsPagedTo() throws Exception {
        accounts = new AliceAndBob(server);
        accounts.befriend();
        ArrayList<String> picked = new ArrayList<>();
        for (String name : new String[] {"one.jpg", "two.jpg"}) {
            File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(image)) {
                // Each picture is a blank 200 by 150 bitmap compressed to JPEG at quality 90; only
                // the file paths go into the picker's answer.
                Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            picked.add(image.getPath());
        }
        SecureMode.on(); // the chat shows its tools and its list only in the key's security mode
        // alice sends two pictures from her chat with bob, as the image picker hands them back
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        chat.findViewById(R.id.image_sml_btn).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker's answer is an 'imageUrl' string list holding both paths, so the chat sends
        // two picture messages.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("imageUrl", picked));
        // Only messages with status 'success' are counted, so both uploads must finish before the
        // list is read.
        assertTrue(waitFor(() -> MessageManager.getInstance().getMessagesWith("bob@im.local").stream()
                .filter(m -> "success".equals(m.getStatus())).count() == 2));
        while (shadowOf(chat).getNextStartedActivity() != null) ; // the screens opened before (the key's, the picker)

        // a tap on the first picture in the chat's list opens the pager
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        // Fails early if the list is hidden, before the loop below binds its rows.
        assertTrue(list.isShown());
        // Binds rows from index 0 upward and clicks each row's content view until a click starts a
        // screen; rows whose layout has no content view are skipped, so the first picture row
        // reached opens the preview.
        for (int i = 0; shadowOf(chat).peekNextStartedActivity() == null; i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            if (row.itemView.findViewById(R.id.views_chat_content) != null) row.itemView.findViewById(R.id.views_chat_content).performClick();
        }
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        // The preview is built from the captured intent, so it gets the same extras the chat
        // passed.
        ChatImagePreviewActivity pager = Robolectric.buildActivity(ChatImagePreviewActivity.class, intent).setup().get();
        pager.findViewById(R.id.chat_image_grid).performClick();
        ChatImageGridViewActivity grid = Robolectric.buildActivity(ChatImageGridViewActivity.class,
                shadowOf(pager).getNextStartedActivity()).setup().get();
        GridView cells = grid.findViewById(R.id.image_grid_view_chatimage);
        assertEquals(2, cells.getAdapter().getCount());
        // Clicks the cell at position 1, the second of the two pictures, with id 1, as a tap on it
        // would report.
        cells.performItemClick(cells.getAdapter().getView(1, null, cells), 1, 1);
        // The pick reaches the preview already open, whose pager must now show item 1.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.chat_image_pager)).getCurrentItem());
        // The grid closes itself once a picture is picked.
        assertTrue(grid.isFinishing());
    }
}
