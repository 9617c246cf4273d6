/*
 * Drives the complaint flow against a ServerRule server, from the reason screen to the list of
 * sent complaints. Picking a reason opens the submit page, whose confirm button stays disabled
 * until an image is picked. Sending ends on the complaint list, which must show one row.
 * Robolectric starts no activity by itself, so each activity is built from the intent the previous
 * step started. Before each test alice signs in and the server settings and account sync must both
 * return 0. After it, the connection is reset and the database destroyed, so no test sees
 * another's login or rows.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.db.DataBaseHelper;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.ServerRule;
import app.im.SignedIn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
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

/** A complaint about a user, with an image, goes to the server and is listed. */
@RunWith(RobolectricTestRunner.class)
public class ComplainActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void logIn() {
        SignedIn.as("alice");
        // After the login the connection listener loads the server's settings and the core service syncs the account.
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        assertEquals(0, SyncManager.getSingleton().syncAll(false));
    }

    @After
    public void tearDown() {
        // The connection and database are shared state reached through static calls, so they are
        // cleared after every test.
        XMPPConnectionManager.getInstance().resetConnection();
        DataBaseHelper.destroy();
    }


    @Test
    public void aComplaintNeedsAnImageAndIsListedOnceSent() throws Exception {
        // Gives bob a public nickname on the server before the lookup below, so the lookup has a
        // profile to return.
        server.server.garderex().setPublicField("bob", UserManager.FIELD_NICKNAME, "Bob");
        // Bob's profile, which offers the complaint, has looked him up.
        assertNotNull(UserManager.getInstance().getUserInfoByName("bob", true, false));
        // As GardeRexUtils.complaintUser opens it from the profile.
        Intent open = new Intent();
        open.setClassName(RuntimeEnvironment.getApplication(), "ak.im.ui.activity.ComplainActivity");
        // The target is bob's bare JID, built from the domain the ServerRule reports.
        open.putExtra("id", "bob@" + server.server.getDomain());
        open.putExtra("target", "user");
        open.putExtra("need_check", true);
        ComplainActivity types = Robolectric.buildActivity(ComplainActivity.class, open).setup().get();
        // Idling the main looper runs the work posted during setup, so the reason views exist
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        // The first reason must start ComplainSubmitActivity, and that intent builds the submit
        // page, so its extras carry over.
        types.findViewById(app.im.R.id.one).performClick();
        Intent next = shadowOf(types).getNextStartedActivity();
        assertEquals(ComplainSubmitActivity.class.getName(), next.getComponent().getClassName());

        ComplainSubmitActivity submit = Robolectric.buildActivity(ComplainSubmitActivity.class, next).setup().get();
        // With no image attached the confirm button starts disabled.
        assertFalse(submit.findViewById(app.im.R.id.sureBtn).isEnabled());
        GridView grid = submit.findViewById(app.im.R.id.listView);
        // The view at adapter position 0 holds the add-image cell. Its img click starts the picker
        // for a result.
        grid.getAdapter().getView(0, null, grid).findViewById(app.im.R.id.img).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(submit).getNextStartedActivityForResult();
        assertEquals(ImageGridViewActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A call for a result is recorded in both of the shadow's queues. This call also takes the
        // picker intent off the plain queue, so the later getNextStartedActivity returns the
        // complaint list.
        assertEquals(pick.intent, shadowOf(submit).getNextStartedActivity());

        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "proof.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4x4 bitmap saved as JPEG gives a real image file in the app's files directory.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker's result lists the chosen paths under "imageUrl". Here it holds one path.
        Intent picked = new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(image.getPath())));
        // The result is delivered against the original request intent, which matches it to the
        // pending request.
        shadowOf(submit).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertTrue(submit.findViewById(app.im.R.id.sureBtn).isEnabled());
        ((EditText) submit.findViewById(app.im.R.id.content)).setText("He sends me spam");
        submit.findViewById(app.im.R.id.sureBtn).performClick();

        // Sending finishes after the click returns, so the test polls. peek leaves the intent
        // queued for the next line.
        assertTrue(waitFor(() -> shadowOf(submit).peekNextStartedActivity() != null));
        Intent history = shadowOf(submit).getNextStartedActivity();
        assertEquals(NewComplaintListActivity.class.getName(), history.getComponent().getClassName());

        NewComplaintListActivity list = Robolectric.buildActivity(NewComplaintListActivity.class, history).setup().get();
        RecyclerView rows = list.findViewById(app.im.R.id.recycle_view);
        // The list fills in after it opens. A count of exactly 1 means the complaint just sent is
        // alice's only one.
        assertTrue(waitFor(() -> rows.getAdapter().getItemCount() == 1));
    }
}
