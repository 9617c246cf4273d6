package app.im.modules.dlp;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.UserListActivity;
import app.im.AliceAndBob;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/** Files sent with limits set to one user go out after the limits are confirmed, and their source is then held back. */
@RunWith(RobolectricTestRunner.class)
public class DLPLimitSettingActivityTest {
    /**
     * The rule starts a new server with both accounts before each test and stops it afterwards.
     */
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Assigned inside each test, so it stays null if the test fails before the accounts exist, and
     * tearDown then skips the logout.
     */
    private AliceAndBob both;

    @After
    public void tearDown() {
        // Also runs after the group test, which never switched the mode on.
        SecureMode.off();
        if (both != null) both.logOut();
    }

    @Test
    public void anImageSentWithLimitsIsCheckedAgainstThem() throws Exception {
        // Set before the accounts sign in and before loadServerConfig, so the loaded config
        // includes it.
        server.server.garderex().setSetting("dlp", "true");
        both = new AliceAndBob(server);
        both.befriend();
        // The test requires the config load to return 0 before it goes on.
        assertEquals(0, AppConfigManager.getInstance().loadServerConfig());
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 40 by 30 pixel bitmap compressed at quality 90 gives a real JPEG file that the
            // picker result can point at.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The broadcast sends files only in the secure mode, which a bound hardware key turns on.
        SecureMode.on();
        // A broadcast to bob; the image picker hands back the picked image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewBroadcastActivity.class);
        // Full address on the server's "im.local" domain, as the broadcast screen expects its
        // recipients.
        intent.putStringArrayListExtra("aim_user_list", new ArrayList<>(Collections.singletonList("bob@im.local")));
        NewBroadcastActivity broadcast = Robolectric.buildActivity(NewBroadcastActivity.class, intent).setup().get();
        Intent pick = new Intent().setClassName(broadcast, "ak.im.ui.activity.ImageGridViewActivity");
        // The same pick intent is later passed to receiveResult, which matches it against this
        // start to deliver the result.
        broadcast.startActivityForResult(pick, 17);
        // Removes the picker's start from the queue, so the next started activity read from the
        // broadcast is the DLP settings screen.
        shadowOf(broadcast).getNextStartedActivity();
        // Delivers the picked image path as the picker's answer, which makes the broadcast open
        // the DLP dialog.
        shadowOf(broadcast).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(image.getPath()))));

        // The DLP dialog asks first; its settings lead to the user limits.
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dialog.isShowing());
        assertEquals("plan.jpg", ((TextView) dialog.getContentView().findViewById(R.id.tvFileName)).getText().toString());
        dialog.getContentView().findViewById(R.id.tvDLPSetting).performClick();
        ActivityController<DLPSettingActivity> screen = Robolectric.buildActivity(DLPSettingActivity.class,
                shadowOf(broadcast).getNextStartedActivity()).setup();
        DLPSettingActivity settings = screen.get();
        settings.findViewById(R.id.mLayoutDlpAccess).performClick();
        // Sends the settings screen to the background while the limits screen is in front; it is
        // resumed later to read back what was chosen.
        screen.pause();
        ActivityController<DLPLimitSettingActivity> limits = Robolectric.buildActivity(DLPLimitSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        limits.get().findViewById(R.id.mLayoutLimit).performClick();
        // Started for a result, so the chosen users come back through receiveResult on the limits
        // screen.
        Intent users = shadowOf(limits.get()).getNextStartedActivityForResult().intent;
        assertEquals("ak.im.ui.activity.UserListActivity", users.getComponent().getClassName());
        shadowOf(limits.get()).receiveResult(users, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("aim_user_list", new ArrayList<>(Collections.singletonList("bob@im.local"))));
        // Taken down before the settings screen resumes, as when the user leaves it.
        limits.pause().stop().destroy();

        screen.resume();
        // A count of 1, for the single user picked.
        assertEquals(settings.getString(R.string.dlp_setting_access_users, 1),
                ((TextView) settings.findViewById(R.id.tvDlpAccessSummary)).getText().toString());
        settings.findViewById(R.id.mBtnDlpConfirm).performClick();

        Message received = both.nextToBob();
        assertNotNull(received);
        assertEquals("image", MessageManager.getStringProperty(received, "message.prop.im.msgtype"));
        // The limits are keyed by the image's path, and only bob may access it.
        assertEquals(Collections.singletonList("bob"), DLPManger.instance.mDLPInfoMap.get(image.getPath()).getAccessUserNameList());
        // alice's copy of the sent image is held back from showing its source
        ChatMessage sent = MessageManager.getInstance().getMessagesWith("bob@im.local").get(0);
        // alice's stored message keeps the local path as its source.
        assertEquals(image.getPath(), sent.getAttachment().getSrcUri());
        assertFalse(DLPManger.showDLPSourceFile(sent));
    }

    @Test
    public void inAGroupTheLimitsArePickedFromItsMembers() throws Exception {
        both = new AliceAndBob(server);
        String room = GroupManager.getInstance().createOneGroup(Collections.singletonList("bob"), "");
        // The returned room name is turned into the simple name used to look the group up.
        Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.txt");
        assertTrue(file.createNewFile());
        // The dialog's group scene (a file sent in the group), which no screen opens yet.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        DlpDialog dialog = DlpSendDialog.newInstance(chat, group.getNickName(), Collections.singletonList(file.getPath()), true, group);
        // The dialog shows as a popup window, so its settings row is reached through the latest
        // popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvDLPSetting).performClick();
        ActivityController<DLPSettingActivity> screen = Robolectric.buildActivity(DLPSettingActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup();
        DLPSettingActivity settings = screen.get();
        settings.findViewById(R.id.mLayoutDlpAccess).performClick();
        screen.pause();
        ActivityController<DLPLimitSettingActivity> limits = Robolectric.buildActivity(DLPLimitSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        limits.get().findViewById(R.id.mLayoutLimit).performClick();
        Intent pick = shadowOf(limits.get()).getNextStartedActivityForResult().intent;
        assertEquals(UserListActivity.class.getName(), pick.getComponent().getClassName());

        // bob is no contact of alice's: he is listed as a member of the group
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.contacts_list);
        int bob = -1;
        // Items are GroupUser rows; bob stays -1 when no row is named bob.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("bob".equals(((GroupUser) list.getAdapter().getItem(i)).getName())) bob = i;
        }
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, 0);
        picker.findViewById(R.id.confirm_btn).performClick();
        // Hands the picker's actual result code and data back to the limits screen.
        shadowOf(limits.get()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        limits.pause().stop().destroy();
        screen.resume();
        assertEquals(settings.getString(R.string.dlp_setting_access_users, 1),
                ((TextView) settings.findViewById(R.id.tvDlpAccessSummary)).getText().toString());
        // Closes the popup so it does not stay shown.
        dialog.dismiss();
    }
}
