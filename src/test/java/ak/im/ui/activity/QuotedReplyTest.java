/*
 * Checks that a reply which bob sends through the inherited connection shows the quoted text in
 * alice's open chat. The reply's three reference properties name the quoted message, its sender
 * and its body.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import app.im.AliceAndBob;
import app.im.LoginHelper;

import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bob's reply that quotes alice's message shows the quote in its bubble in her open chat. */
@RunWith(RobolectricTestRunner.class)
public class QuotedReplyTest extends BurnInOpenChat {
    @Test
    public void aReceivedReplyShowsWhatItQuotes() throws Exception {
        Message reply = LoginHelper.chatMessage("alice@im.local", "text", "agreed"); // as bob's app sends a quote
        MessageManager.addProperty(reply, "message.prop.ref_uid", "m1");
        MessageManager.addProperty(reply, "message.prop.ref_src", "alice@im.local");
        MessageManager.addProperty(reply, "message.prop.ref_body", "lunch at noon?");
        bob.sendStanza(reply);
        // This reads the id property of the stanza as sent; the lookup below uses it to find the
        // message's row.
        String id = MessageManager.getStringProperty(reply, "message.prop.id");
        assertTrue(AliceAndBob.waitFor(() -> rowOf(id) != null));
        TextView quote = rowOf(id).findViewById(app.im.R.id.views_chat_ref);
        // ref_src names alice, so the quote is expected to carry her display name before the
        // quoted body.
        assertEquals(UserManager.getInstance().getUserMe().getDisplayName() + ": lunch at noon?", quote.getText().toString());
    }
}
