package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.MessageManager;
import ak.im.utils.GardeRexUtils;
import app.im.AliceAndBob;
import app.im.SecureMode;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Sends a file from the signed-in account's chat with bob, as the chat's "send file" tool does. */
final class ChatFiles {
    private ChatFiles() {
    }

    /** The chat screen, once the file's message is sent and uploaded. */
    static ChatActivity sendToBob(String name, byte[] content) throws Exception {
        SecureMode.on(); // the chat's tools send only in the key's security mode
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        GardeRexUtils.startChatActivity(caller, "bob@im.local", null, "single", null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        pick(chat, name, content);
        assertTrue(AliceAndBob.waitFor(() -> MessageManager.getInstance().getMessagesWith("bob@im.local").size() == 1
                && "success".equals(MessageManager.getInstance().getMessagesWith("bob@im.local").get(0).getStatus())));
        return chat;
    }

    /** Picks a new file with the open chat's "send file" tool, which asks the system for a file's content; the file picked. */
    static File pick(BaseChatActivity chat, String name, byte[] content) throws Exception {
        chat.findViewById(app.im.R.id.chat_add_more_btn).performClick();
        RecyclerView tools = chat.findViewById(app.im.R.id.ll_add_operation);
        RecyclerView.ViewHolder row = tools.getAdapter().createViewHolder(tools, tools.getAdapter().getItemViewType(0));
        tools.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick(); // "send file" comes first
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }
}
