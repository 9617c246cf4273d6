/*
 * Handles a tap on a call row by starting a voice call back to the chat's peer. The row must carry
 * a ChatMessage as its view tag and the chat screen must know its peer; otherwise the tap does
 * nothing. If the microphone permission is already held, the call is prepared at once. If not, the
 * permission request's answer goes to a RecordPermissionSubscriber that gets the same screens and
 * peer.
 */
package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

import android.Manifest;
import android.app.Activity;
import android.view.View;

/**
 * Tapping a call record in a single chat calls the peer back; the microphone permission is
 * asked for first when it is missing.
 */
class ChatCallClickListener implements View.OnClickListener {
    private final BaseChatActivity activity;
    private final Activity hostActivity;

    ChatCallClickListener(BaseChatActivity activity, Activity hostActivity) {
        this.activity = activity;
        this.hostActivity = hostActivity;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (!(tag instanceof ChatMessage)) {
            Log.w("ChatCallClickListener", "no message on the call row");
            return;
        }
        // The peer comes from the chat screen, not from the message; the tag is only checked for
        // its type.
        String target = activity.getWith();
        if (target == null) {
            return;
        }
        if (GardeRexUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
            GardeRexUtils.prepareAVCall(hostActivity, target, false, false);
        } else {
            activity.getIBaseActivity().getRxPermissions().request(Manifest.permission.RECORD_AUDIO)
                    .subscribe(new RecordPermissionSubscriber(activity, hostActivity, target));
        }
    }
}
