/*
 * Works on VoIpManager's current conference call and closes if there is none. It collects the
 * owners of published cameras and of already-subscribed videos. It then lists every other joined
 * party that has a published camera or reports outgoing video, pre-checking those already shown.
 * names and the list rows share indices, so checked positions map straight back to usernames on
 * confirm. A click that would check more than MAX_VIDEOS rows is undone with a toast.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import cn.tee3.avd.Device;
import cn.tee3.avd.MVideo;

import org.pjsip.pjsua2.app.CallParty;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Lets the user of a video conference choose whose videos to watch. The result's "names_key"
 * holds the chosen usernames.
 */
public class VideoSubscribeActivity extends SwipeBackActivity {
    /** As many videos as the conference screen has tiles. */
    private static final int MAX_VIDEOS = 4;

    /**
     * Usernames in list-row order; labels is filled in the same loop, so index i means the same
     * party in both.
     */
    private final ArrayList<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_video_subscribe);
        ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (call == null) {
            finish();
            return;
        }
        findViewById(app.im.R.id.video_subscribe_back).setOnClickListener(v -> finish());

        // Owners of cameras published in the call; a camera whose owner is unknown is skipped.
        Set<String> publishing = new HashSet<>();
        MVideo video = call.getVideo();
        if (video != null) {
            for (Device camera : video.getPublishedCameras()) {
                String owner = video.getOwnerName(camera.getId());
                if (owner != null) {
                    publishing.add(owner);
                }
            }
        }
        // Owners of the videos already subscribed, used only to pre-check rows.
        Set<String> shown = new HashSet<>();
        if (video != null) {
            for (String videoId : call.getSubscribedIdList()) {
                String owner = video.getOwnerName(videoId);
                if (owner != null) {
                    shown.add(owner);
                }
            }
        }
        String me = AppConfigManager.getInstance().getUsername();
        ArrayList<String> labels = new ArrayList<>();
        for (CallParty party : call.getJoinedUser()) {
            // The current user and parties without a name are never offered.
            if (party.name == null || party.name.equals(me)) {
                continue;
            }
            // A party stays if its camera is published or it reports outgoing video; a party with
            // neither is left out.
            if (!publishing.contains(party.name) && !party.isOutVideo()) {
                continue;
            }
            names.add(party.name);
            User user = UserManager.getInstance().getUserInfoByName(party.name);
            // The label prefers the contact's nickname and falls back to the party's own nick.
            labels.add(user != null && user.getNickName() != null ? user.getNickName() : party.nick);
        }

        ListView list = findViewById(app.im.R.id.video_subscribe_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // setItemChecked does not fire the item click listener, so the MAX_VIDEOS check does not
        // apply to these preset rows.
        for (int i = 0; i < names.size(); i++) {
            list.setItemChecked(i, shown.contains(names.get(i)));
        }
        TextView empty = findViewById(app.im.R.id.video_subscribe_empty);
        empty.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // By the time of the click the list has already toggled the row, so a count of 5 means
            // this click went one past the limit, and the row is unchecked again.
            if (list.getCheckedItemCount() > MAX_VIDEOS) {
                list.setItemChecked(position, false);
                getIBaseActivity().showToast(getString(app.im.R.string.video_subscribe_limit, MAX_VIDEOS));
            }
        });

        findViewById(app.im.R.id.video_subscribe_confirm).setOnClickListener(v -> {
            ArrayList<String> chosen = new ArrayList<>();
            // get(i) returns false for a position that was never set, so untouched rows are not
            // chosen.
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < names.size(); i++) {
                if (checked.get(i)) {
                    chosen.add(names.get(i));
                }
            }
            Intent data = new Intent();
            data.putStringArrayListExtra("names_key", chosen);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
