/*
 * Reopens a call with the current chat peer when a call-record chat message is tapped. onClick
 * stops early when the server is off and reads the ChatMessage stored as the view's tag. For the
 * "call", "sip_call" and "ak_call" types it asks GardeRexUtils.checkBackendPermission, whose
 * callback runs checkAndStartCall. That method closes the approval dialog kept in the view's tag
 * and refuses calls to the assistant or to the logged-in user. It then starts either a video call
 * once the camera is granted, or a P2P call through P2pCallHelper.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ClickGuard;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.P2pCallHelper;
import ak.im.utils.ResourceUtils;
import app.event.ToastEvents;
import ak.view.AKeyDialog;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import kotlin.Unit;

import listener.ItemClickListener;

class CallClickListener extends ItemClickListener {
    final ChatActivity chatActivity;

    CallClickListener(ChatActivity chatActivity, Activity activity) {
        super(activity);
        this.chatActivity = chatActivity;
    }

    /**
     * Receives the result of the runtime camera request: if granted, it prepares a video call to
     * the given user; if denied, it only logs a warning.
     */
    private void startCallIfPermitted(User takeUser, Boolean allow) {
        if (allow) {
            GardeRexUtils.prepareAVCall(chatActivity, takeUser.getName(), true, true);
        } else {
            Log.w("ChatActivity", "permission denied please your brain in somewhere");
        }
    }

    /**
     * Returns a kotlin Unit, which is null on every path, so it can be called from the lambda
     * passed to checkBackendPermission. When isPermitApproved is true, the AKeyDialog tagged under
     * tv_approval_key is dismissed in both branches; for the assistant account or the user's own
     * name, a toast is shown instead of a call.
     */
    private   Unit checkAndStartCall(View view, String name, ChatMessage chatMessage, Boolean isPermitApproved) {
        if (isPermitApproved) {
             AKeyDialog notice = (AKeyDialog) view.getTag(R.id.tv_approval_key);
            if (GardeRexUtils.isAKeyAssistant(name) || AppConfigManager.getInstance().getUsername().equals(name)) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(chatActivity.context, R.string.call_customerservice_hint)));
                notice.dismiss();
                return null;
            } else {
                notice.dismiss();
            }
        }
        // Fast repeated taps are dropped, so one tap starts at most one call.
        if (!ClickGuard.isFastDoubleClick()) {
             User takeUse = UserManager.getInstance().getUserInfoByName(name);
            if (chatMessage.getCallInfo() != null && "video_p2p".equals(
                    chatMessage.getCallInfo().getCallType())) {
                // The result of handlePermissionDenied decides whether a runtime request is made
                // when the camera is not granted yet; if it is false and the camera is missing, no
                // call starts.
                boolean isNeedAddCameraPermission = GardeRexUtils.handlePermissionDenied(chatActivity.getIBaseActivity(), ResourceUtils
                        .getString(chatActivity.context, R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
                // If the camera is already granted, the video call starts at once; otherwise the
                // RxPermissions request is tied to the activity's lifecycle through
                // bindAutoDispose, and its result goes to startCallIfPermitted.
                if (GardeRexUtils.judgeThePermission(Manifest.permission.CAMERA)) {
                    GardeRexUtils.prepareAVCall(chatActivity, takeUse.getName(), true, true);
                } else if (isNeedAddCameraPermission)
                    chatActivity.getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA)
                            .as(chatActivity.bindAutoDispose())
                            .subscribe(allow -> startCallIfPermitted(takeUse, allow));
            } else {
                // Any other call type, including a message with no call info, goes through
                // P2pCallHelper instead.
                new P2pCallHelper(chatActivity.getIBaseActivity(), takeUse, 1).makeCall();
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(chatActivity);
            return;
        }
        chatActivity.getIBaseActivity().dismissAlertDialog();
        ChatMessage chatMessage = (ChatMessage) v.getTag();
        String type = chatMessage.getType();
         // A null chat name becomes "", so checkAndStartCall always receives a non-null name.
         String name = chatActivity.getName() == null ? "" : chatActivity.getName();
        if ("call".equals(type) || "sip_call".equals(type) || "ak_call".equals(type)) {
            // All other message types are ignored; for call types, the callback supplies
            // isPermitApproved, which tells checkAndStartCall whether to dismiss the tagged
            // dialog.
            GardeRexUtils.checkBackendPermission(chatActivity,v,(isPermitApproved) -> {
                   checkAndStartCall(v,name,chatMessage,isPermitApproved);
                   return null;
            });

        }
    }
}
