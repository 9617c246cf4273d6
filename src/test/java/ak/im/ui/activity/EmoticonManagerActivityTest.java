/*
 * Logs alice in straight through the connection manager, then uses the emoticon manager page to
 * add an emoticon from a picked image and delete it again. It checks three things: the grid,
 * EmoticonManager's current list, and a fresh sync from the server. The current list is cleared
 * before the test so the counts start from zero, and the connection is reset after it. The tap
 * helper imitates a user tap on a grid cell.
 */
package ak.im.ui.activity;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.R;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** A picked image becomes a custom emoticon on the server, and is deleted again. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonManagerActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Before
    public void logIn() {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
        // Clearing the local list makes the later count of 1 depend on this test alone.
        EmoticonManager.getInstance().getCurrentEmoticon().clear();
    }

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
    }


    /**
     * The cell view comes from the adapter rather than the grid, so no layout pass is needed. The
     * position also serves as the item id.
     */
    private static void tap(GridView grid, int position) {
        View row = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(row, position, position);
    }

    @Test
    public void anAddedEmoticonIsKeptAndDeleted() throws Exception {
        // As the emoticon panel of the chat input opens it.
        EmoticonManagerActivity activity = Robolectric.buildActivity(EmoticonManagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EmoticonManagerActivity.class)).setup().get();
        GridView grid = activity.findViewById(R.id.list);
        // Tapping position 0 before any emoticon exists starts the image picker, with purpose
        // "add_emoticon".
        tap(grid, 0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageGridViewActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("add_emoticon", pick.intent.getStringExtra("purpose"));

        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "smile.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result carries the image path under the same key as the purpose.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("add_emoticon", image.getPath()));
        // The upload finishes later, so the test polls. Two cells here, against one local
        // emoticon, means the new emoticon plus the cell that opened the picker.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 2));
        assertEquals(1, EmoticonManager.getInstance().getCurrentEmoticon().size());

        // The manager button switches the grid to selection, so the next tap on position 0 selects
        // the emoticon instead of opening the picker.
        activity.findViewById(R.id.manager).performClick();
        tap(grid, 0);
        activity.findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation, and the dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        // The delete-success toast is the sign that the deletion finished. After it, the local
        // list must be empty.
        assertTrue(waitFor(() -> activity.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(EmoticonManager.getInstance().getCurrentEmoticon().isEmpty());
        // The server keeps no emoticon for the account either.
        assertEquals(0, EmoticonManager.getInstance().syncFromServer());
        assertTrue(EmoticonManager.getInstance().getCurrentEmoticon().isEmpty());
    }
}
