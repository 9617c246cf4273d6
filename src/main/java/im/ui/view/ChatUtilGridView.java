/*
 * Shows a four-column grid of chat actions (calls, file, card, vote, sign, reports, red packet and
 * others) and carries out the one the user taps. The constructor fills a fixed catalogue, opItems,
 * keyed by op key. The inner OpAdapter keeps the chosen subset in ops and derives visibleOps from
 * it by filtering on chatAllowed and supportRedPacket; refreshOP and addSomeOP change that subset.
 * Each cell is tagged with its OpItem, so a tap reaches onOpClicked, which checks connection,
 * host, key and security mode before dispatching to an activity, call, dialog or permission
 * callback. prepare must supply host and target before taps can do anything, and a separate mimo
 * talk list is filtered by the target user's contact fields.
 */
package im.ui.view;

import ak.application.AKApplication;
import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.module.User;
import ak.im.modules.redpacket.SendRedPackageActivity;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupVoteActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.SignDetailActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ChatDataUtils;
import ak.im.utils.ClickGuard;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.P2pCallHelper;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;
import flavor.BuildFlavor;
import aidl.ICoreService;
import app.event.AllowChangedEvent;
import event.ChatEvent;
import app.event.ToastEvents;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatUtilGridView extends RecyclerView{
    //操作项的key 带0x80标志位的key属于mimo talk选项
    public static int voiceCallKey = 1;
    public static int videoCallKey = 2;
    /**
     * These values are also the SparseArray keys in opItems and ops, and SparseArray iterates in
     * ascending key order, so they fix the grid order: send file (17) comes before card (18),
     * which comes before vote (49).
     */
    public static int sendFileKey = 17;
    public static int sendCardKey = 18;
    public static int unstableChatKey = 19;
    public static int groupVoteKey = 49;
    public static int groupReviewKey = 50;
    public static int groupSignKey = 65;
    public static int sendWordPictureKey = 81;
    public static int zmNewReportKey = 113;
    public static int zmLogKey = 114;
    /** Op keys the chat screens pass to refreshOP, each naming one catalogue entry above. */
    public static final int OP_AUDIO_MCU = 1;
    /**
     * Some names share a value: OP_AUDIO_MCU and OP_VOIP are both 1, and OP_CARD and OP_COMMON are
     * both 18. Because ops is keyed by value, passing both names still adds only one cell.
     */
    public static final int OP_VOIP = 1;
    public static final int OP_VIDEO_MCU = 2;
    public static final int OP_CARD = 18;
    public static final int OP_COMMON = 18;
    public static final int OP_USER_ONLY = 19;
    public static final int OP_VOTE = 49;
    public static final int OP_VOTE_EXTRA = 50;
    public static final int OP_SIGN = 65;
    /**
     * When false, send file is filtered out of visibleOps. It changes through prepare and through
     * AllowChangedEvent.
     */
    private boolean chatAllowed;
    /**
     * Read only by initOps. It is false when the adapter's constructor first runs initOps, so
     * setChatAllowRedPacket has an effect only from the next refreshOP onward.
     */
    private boolean chatAllowRedPacket;
    /**
     * Its only effect is to relabel the voice-call cell as an audio conference.
     */
    private boolean isGroup;
    /**
     * Read once from config at construction. When false, key 115 (red packet) is filtered out of
     * visibleOps even if it is in ops.
     */
    private boolean supportRedPacket;
    private Context context;
    private ICoreService connectionService;
    private IBaseActivity host;
    /**
     * Fixed catalogue of every op this view can show. hasOp checks against it, so a key that is
     * absent here cannot be added or clicked.
     */
    private SparseArray opItems;
    private String logTag = "ChatUtilGridView";
    private OpAdapter adapter;

    /**
     * Package-private so that RecordAudioSubscriber can read the callee when a permission result
     * arrives.
     */
    String target;
    private LayoutInflater inflater;
    /**
     * The value "unstable" bypasses the security-mode check in onOpClicked. The value is also
     * forwarded to the report and log web pages and to the red packet screen.
     */
    private String extraInfo;

    public ChatUtilGridView(Context context) {
        this(context, null);
    }

    public ChatUtilGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatUtilGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isGroup = false;
        opItems = new SparseArray(8);
        // The catalogue is filled only when ContextBroadcaster.get() is non-null; otherwise hasOp
        // rejects every key.
        if (ContextBroadcaster.get() != null) {
            opItems.put(voiceCallKey, new OpItem(R.drawable.chat_voice_call, R.string.voice_call, voiceCallKey));
            int videoCall = BuildFlavor.isFlavor("brit") ? R.string.video_call_brit : R.string.video_call;
            opItems.put(videoCallKey, new OpItem(R.drawable.ic_chat_util_video_call, videoCall, videoCallKey));
            opItems.put(sendFileKey, new OpItem(R.drawable.chat_send_file, R.string.send_file, sendFileKey));
            opItems.put(sendCardKey, new OpItem(R.drawable.chat_send_vcard, R.string.send_card, sendCardKey));
            opItems.put(sendWordPictureKey, new OpItem(R.drawable.word_picture, R.string.send_word_picture, sendWordPictureKey));
            opItems.put(groupVoteKey, new OpItem(R.drawable.ic_group_vote, R.string.group_vote, groupVoteKey));
            // In flavors that cannot show unstable chat, key 19 is left out, so refreshOP and
            // addSomeOP log a warning for it instead of adding it.
            if (!BuildFlavor.CantShowUnstable()) {
                opItems.put(unstableChatKey, new OpItem(R.drawable.unstable_chat, R.string.unstable_chat, unstableChatKey));
            }
            opItems.put(groupReviewKey, new OpItem(R.drawable.group_review, R.string.group_review, groupReviewKey));
            opItems.put(zmNewReportKey, new OpItem(R.drawable.ic_zm_chat_new_report, R.string.zm_new_report, zmNewReportKey));
            opItems.put(zmLogKey, new OpItem(R.drawable.ic_zm_chat_log, R.string.zm_log, zmLogKey));
            opItems.put(groupSignKey, new OpItem(R.drawable.sign_icon, R.string.group_sign, groupSignKey));
            // The red packet uses the literal key 115. The same literal is checked in
            // refreshVisibleOps, initOps and onOpClicked.
            opItems.put(115, new OpItem(R.drawable.ic_default_red_packet_thumb, R.string.red_packet, 115));
        }

        // These fields must be set before setupAdapter, because OpAdapter's constructor calls
        // initOps, which reads chatAllowed and chatAllowRedPacket. With chatAllowed true, the
        // first grid already contains send file.
        chatAllowed = true;
        supportRedPacket = AppConfigManager.getInstance().isSupportRedPacket();
        chatAllowRedPacket = false;
        this.context = context;
        setupAdapter();
    }

    /**
     * Looks up the label and icon views once per inflated cell, so binding does not search the
     * layout again.
     */
    private class OpViewHolder extends RecyclerView.ViewHolder{

        private OpViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            label = (TextView) itemView.findViewById(R.id.tv_chat_op);
            icon = (ImageView) itemView.findViewById(R.id.iv_chat_op);
        }

        private View rootView;
        private TextView label;
        private ImageView icon;
    }

    /**
     * 表示某个操作的类
     */
    public static class OpItem {
        //当前运作项的的key 此key保证全区间唯一 而且不能变
        public int key;
        //项目图标的id
        public int iconRes;
        //项目的标题
        public int textRes;

        public OpItem(int resId, int strId, int key) {
            this.iconRes = resId;
            this.textRes = strId;
            this.key = key;
        }
    }

    /**
     * Holds two data sets: ops with its filtered view visibleOps, and the separate mimoOps list.
     * mimoMode decides which of the two getItemCount and onBindViewHolder read.
     */
    private class OpAdapter extends RecyclerView.Adapter<OpViewHolder>{
        /**
         * Public because getDate returns it and the AllowChangedEvent handler edits it directly.
         * After such edits, refreshVisibleOps must run before notifying.
         */
        public SparseArray ops;
        private List visibleOps;
        private List mimoOps;
        private View.OnClickListener clickListener;
        private boolean mimoMode = false;

        public OpAdapter(){
            // Exceptions from initOps are only printed, so building the view goes on.
            try {
                initOps();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * 以此方式刷新当前展示的选项
         */
        private void refreshVisibleOps(){
            // The list object is reused and cleared, so existing references to visibleOps see the
            // new contents.
            if (visibleOps == null) {
                visibleOps = new ArrayList();
            } else {
                visibleOps.clear();
            }

            for (int i = 0; i < ops.size(); i++) {
                OpItem op = (OpItem) ops.get(ops.keyAt(i));
                // prepare can flip chatAllowed without rebuilding ops, so this filter is what
                // hides send file in that case. Example: with ops {17, 18, 115}, chatAllowed false
                // and supportRedPacket true, the result is {18, 115}.
                if ((chatAllowed || sendFileKey != op.key) && (supportRedPacket || 115 != op.key)) {
                    visibleOps.add(op);
                }
            }
        }

        /**
         * 初始化选项
         */
        private void initOps(){
            // Starts from a fresh map, so earlier items are dropped. Send file is seeded only when
            // chat is allowed, the red packet only in chats that allow it.
            ops = new SparseArray(8);
            if (chatAllowed) {
                //默认都会显示发送文件的图标
                ops.put(sendFileKey, opItems.get(sendFileKey));
            }
            if (chatAllowRedPacket) {
                ops.put(115, opItems.get(115));
            }
            refreshVisibleOps();
        }

        /**
         * 刷新当前的选项
         */
        private void refreshOps(ArrayList<Integer> list){
            // A null list leaves the grid as it is and skips the notify.
            if (list == null) {
                return;
            }

            int size = list.size();
            boolean dirty = false;

            //刷新之前一定要先初始化列表 否则会造成重复显示
            initOps();

            // Unknown keys are logged and skipped. Example: [18, 999] yields ops {17 if chat is
            // allowed, 18} and one warning.
            for (int i = 0; i < size; i++) {
                Integer key = list.get(i);
                if (hasOp(key)) {
                    ops.put(key, opItems.get(key));
                    dirty = true;
                } else {
                    Log.w(logTag, "your op key is illegal pls check it");
                }
            }
            // initOps has already rebuilt visibleOps, so refreshing again is needed only when keys
            // were added. The notify runs in both cases.
            if (dirty) {
                refreshVisibleOps();
            }
            notifyDataSetChanged();
        }

        /**
         * 添加一些新的项目
         */
        public void addSomeOP(ArrayList<Integer> keys) {
            if (keys == null) {
                return;
            }
            int size = keys.size();
            boolean dirty = false;
            for (int i = 0; i < size; i++) {
                Integer key = keys.get(i);
                if (hasOp(key) && ops.get(key) == null) {
                    ops.put(key, opItems.get(key));
                    dirty = true;
                } else {
                    Log.w(logTag, "your op key is illegal pls check it");
                }
            }
            if (dirty) {
                refreshVisibleOps();
                notifyDataSetChanged();
            }
        }

        /**
         * 添加额外项目
         */
        public void addSomeOP(SparseIntArray array){
            if (array == null) {
                return;
            }

            int size = array.size();
            boolean dirty = false;
            for (int i = 0; i < size; i++) {
                // Uses the values of the SparseIntArray, not its keys. Example: {0→49, 1→65} adds
                // vote and sign.
                int key = array.get(array.keyAt(i));
                if (hasOp(key) && ops.get(key) == null) {
                    ops.put(key, opItems.get(key));
                    dirty = true;
                } else {
                    Log.w(logTag, "your op key is illegal pls check it");
                }
            }
            if (dirty) {
                refreshVisibleOps();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            if (mimoMode) {
                return mimoOps != null ? mimoOps.size() : 0;
            } else {
                return visibleOps != null ? visibleOps.size() : 0;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull OpViewHolder holder, int position) {
            OpItem opItem = null;
            if (mimoMode) {
                opItem = (OpItem) mimoOps.get(position);
            } else {
                opItem = (OpItem) visibleOps.get(position);
            }
            // In a group, the voice-call cell (key 1) shows the audio conference label instead of
            // its catalogue text.
            if (opItem.key == voiceCallKey && isGroup && context != null) {
                holder.label.setText(ResourceUtils.getString(context, R.string.audio_conf));
            } else {
                holder.label.setText(ResourceUtils.getString(context, opItem.textRes));
            }
            // The tag carries the OpItem to onOpViewClicked; one shared listener serves every
            // cell.
            holder.rootView.setTag(opItem);
            holder.rootView.setOnClickListener(clickListener);
            holder.icon.setImageResource(opItem.iconRes);
        }

        @NonNull
        @Override
        public OpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Relies on inflater, which setupAdapter assigns after setAdapter, before any cell is
            // created for display.
            return new OpViewHolder(inflater.inflate(R.layout.chat_uitl_op_item, null));
        }

        /**
         * Returns the live list, so filterMimoList removes items from the adapter's own list in
         * place.
         */
        public List<OpItem> getMimoList() {
            return mimoOps;
        }

        public void setMimoList(List<OpItem> mimoList) {
            mimoOps = mimoList;
        }

        public void initMimoList(List<OpItem> mimoList) {
            mimoOps = mimoList;
        }

        public void swtichToMimoTalkMode() {
            mimoMode = true;
            notifyDataSetChanged();
        }

        public void swtichToNormalMode() {
            mimoMode = false;
            notifyDataSetChanged();
        }
    }

    private void setupAdapter(){
        adapter = new OpAdapter();
        //grid只要4列
        setLayoutManager(new GridLayoutManager(context, 4));
        setAdapter(adapter);
        List ops = new ArrayList();
        adapter.initMimoList(ops);
        // The listener is assigned after the adapter is built and is attached to each cell in
        // onBindViewHolder.
        adapter.clickListener = view -> onOpViewClicked(view);
        inflater = LayoutInflater.from(context);
    }

    /**
     * 子项被点击 处理用户的操作
     */
    private void onOpViewClicked(View view){
        OpItem opItem = (OpItem) view.getTag();
        onOpClicked(opItem);
    }

    /**
     * Guards run in this order: connection (send file is exempt), host set, key in catalogue, then
     * security mode (the assistant target and extraInfo "unstable" are exempt). Only after all of
     * them does the key select an action.
     */
    private void onOpClicked(OpItem opItem){
        if (sendFileKey != opItem.key && !GardeRexUtils.checkIsConnected()) {
            //未连接时只有发送文件可以使用
            return;
        }
        if (host == null) {
            Log.w(logTag, "you should let this view can find a activity which it attached");
            return;
        }

        if (!hasOp(opItem.key)) {
            Log.w(logTag, "illegal key do not handle it ");
            return;
        }
        Log.i(logTag, "click unit:" + opItem.key);

        if (!AKeyManager.isSecurity() && !GardeRexUtils.isAKeyAssistant(target) && !"unstable".equals(extraInfo)) {
            Log.w(logTag, "normal mode ,forbidden send msg");
            host.showToast(ResourceUtils.getString(context, R.string.no_sec_mode_forbidden_send_msg));
            return;
        }


        Activity activity = host.getActivity();
        //视频通话

        int key = opItem.key;
        // Both microphone and camera are needed. If either is missing, the audio rationale decides
        // whether both are requested again; otherwise the camera rationale decides whether camera
        // is requested. If both are held, the call starts at once.
        if (videoCallKey == key) {
            boolean canReadAudio = GardeRexUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO);
            boolean canCamera = GardeRexUtils.judgeThePermission(Manifest.permission.CAMERA);
            if (!canReadAudio || !canCamera) {
                if (GardeRexUtils.handlePermissionDenied(host, ResourceUtils.getString(host.getContext(),R.string.boxtalk_request_audio, AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true)) {
                    //重新授权
                    host.getRxPermissions().request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA).subscribe(it -> {
                        onAudioCameraPermission(activity, it);
                        return;
                    });
                } else {
                    if (GardeRexUtils.handlePermissionDenied(host, ResourceUtils.getString(host.getContext(),R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true)) {
                        //只需要授权摄像头
                        host.getRxPermissions().request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe(it -> {
                            onCameraPermission(activity, it);
                            return;
                        });
                    }
                }
            } else {
                // The "brit" flavor opens its video meeting instead of a direct call; every other
                // flavor prepares a video call to target.
                if (BuildFlavor.isFlavor("brit")) {
                    GardeRexUtils.delBritVideoMeeting(getContext());
                } else {
                    GardeRexUtils.prepareAVCall(activity, target, true, activity instanceof ChatActivity);
                }
                return;
            }
        } else if (voiceCallKey == key) {//语音通话
            // For a target containing '#', a dialog shows the part after the first '#' instead of
            // placing a call. Example: "a#b#c" splits to [a, b, c], and "b" is shown.
            if (target.contains("#")) {
                String remote = target.split("#")[1];
                host.showAlertDialog(ResourceUtils.getString(host.getContext(),R.string.box_content_21, remote), ResourceUtils.getString(host.getContext(),R.string.confirm), view -> onDismissDialog(view), true);
            } else {
                // In a group, the backend permission check continues in onAudioCallPermission.
                if (activity instanceof GroupChatActivity) {

                    //群聊天
                    GardeRexUtils.checkBackendPermission(host.getActivity(), this, granted -> { onAudioCallPermission(activity, granted); return null; });
                } else {
                    // Calling the assistant or your own username only shows a toast.
                    if (GardeRexUtils.isAKeyAssistant(target) || AppConfigManager.getInstance().getUsername().equals(target)) {
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.call_customerservice_hint)));
                        return;
                    }
                    //单聊 拨通用户的电话
                    if (ClickGuard.isFastDoubleClick()) {
                        return;
                    }
                    GardeRexUtils.checkBackendPermission(host.getActivity(), this, granted -> { startCallAfterConfirm(granted); return null; });

                }
            }
        } else if (sendCardKey == key) { //发送名片

            // All three branches open the recent chat list in card-selection mode with request
            // code 26, so the host activity receives the result. Only the group branch also passes
            // the group name as "ucg-n".
            if (activity instanceof GroupChatActivity) {
                //跳转到联系人列表
                String groupName = target;
                Intent intent = new Intent();
                intent.setClass(activity, RecentChatListActivity.class);
                intent.putExtra("purpose", "select_a_target_send_card");
                intent.putExtra("ucg-n", groupName);
                activity.startActivityForResult(intent, 26);
            }else if (activity instanceof NewBroadcastActivity){
                Intent intent = new Intent();
                intent.setClass(host.getContext(), RecentChatListActivity.class);
                intent.putExtra("purpose", "select_a_target_send_card");
                activity.startActivityForResult(intent, 26);
            }else{
                // The assistant's card cannot be sent; the toast includes the assistant's display
                // name.
                if (GardeRexUtils.isAKeyAssistant(target)) {
                    User user = UserManager.getInstance().getUserInfoByName(target);
                    //不能够发送助手的名片
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(ResourceUtils.getString(context, R.string.card_customerservice_hint), user.getDisplayName())));
                    return;
                }
                //单聊
                Intent intent = new Intent();
                intent.setClass(host.getContext(), RecentChatListActivity.class);
                intent.putExtra("purpose", "select_a_target_send_card");
                activity.startActivityForResult(intent, 26);
            }
        }else if(sendFileKey == key) { //发送文件

            GardeRexUtils.handleFileSendAction(host, target);
        } else if(groupVoteKey == key) { //发起群投票
            Intent v = new Intent(host.getContext(), GroupVoteActivity.class);
            v.putExtra("aim_group", target);
            activity.startActivity(v);
        } else if(unstableChatKey == key) { //不稳定时发送消息
            //创建临时消息者
            if(connectionService == null){
                Log.w(logTag, "service is null");
                return;
            }
            User user = UserManager.getInstance().getUserInfoByName(target);
            // For a user whose name contains the splicer, an offline box shows a dialog naming its
            // server id and stops. Otherwise the unstable chat is created.
            if(user != null && ChatDataUtils.isContainsSplicer(user.getName())){
                if(! AppConfigManager.getInstance().isOnlineBoxByJid(user.getJID())) {
                    String bName = AppConfigManager.getInstance().getServerIdByJid(user.getJID());
                    host.showAlertDialog(ResourceUtils.getString(host.getContext(),R.string.box_content_63, bName), ResourceUtils.getString(host.getContext(),R.string.know), view -> dismissAlert(view), true);
                    return;
                }
            }
            UnstableChatManager.getIntance().createUnstableChat(user, activity, connectionService);
        }else if(groupReviewKey == key){ //查看群审批
            GardeRexUtils.startGroupReviewActivity(host, target);
        }else if(zmNewReportKey == key){ //新建报告
            // The report and duty-log pages are fixed paths appended to AKApplication.baseUrl,
            // opened with target and extraInfo.
            GardeRexUtils.startZMWebActivity(  AKApplication.baseUrl + "/message/report/index" , host.getActivity(),target, extraInfo);
        }else if(zmLogKey == key){ //查看群日志
            GardeRexUtils.startZMWebActivity(  AKApplication.baseUrl + "/message/duty-log/index" , host.getActivity(),target, extraInfo);
        }else if((key&0x80) == 0x80){
            //mimo talk选项不在此处理
        }else if (key == 115) {//红包界面统一
            SendRedPackageActivity.start(host, target, extraInfo);
        } else if (key == groupSignKey) {
            Intent intent = new Intent(host.getContext(), SignDetailActivity.class);
            String name = UserManager.getInstance().getUserMe().getName();
            intent.putExtra("name", name);
            intent.putExtra("groupName", GroupManager.getInstance().getSimpleNameByGroupname(target));
            activity.startActivity(intent);
        }
    }

    private void onDismissDialog(View view) {
        host.dismissAlertDialog();
    }

    /**
     * On denial, stores false for CAMERA in the config MMKV store.
     */
    private void onCameraPermission(Activity activity, Boolean granted) {
        //执行拨出video电话
        if (granted) {
            if (BuildFlavor.isFlavor("brit")) {
                GardeRexUtils.delBritVideoMeeting(getContext());
            } else {
                GardeRexUtils.prepareAVCall(activity, target, true, activity instanceof ChatActivity);
            }
        } else {
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
        }
    }

    /**
     * On denial, stores false in MMKV only for each permission that is still not held.
     */
    private void onAudioCameraPermission(Activity activity, Boolean granted) {
        if (granted) {
            if (BuildFlavor.isFlavor("brit")) {
                GardeRexUtils.delBritVideoMeeting(getContext());
            } else {
                GardeRexUtils.prepareAVCall(activity, target, true, activity instanceof ChatActivity);
            }
        } else {
            if (!GardeRexUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO))
                AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
            if (!GardeRexUtils.judgeThePermission(Manifest.permission.CAMERA))
                AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
        }
    }
    /**
     * Kotlin callback: when granted, first dismisses the dialog stored as this view's tag under
     * R.id.tv_approval_key. It then builds a P2pCallHelper for the target user with mode 1 and
     * calls makeCall.
     */
    private kotlin.Unit startCallAfterConfirm(Boolean granted) {
        if (granted) {
            AKeyDialog dialog = (AKeyDialog) getTag(R.id.tv_approval_key);
            dialog.dismiss();
        }
        User user = UserManager.getInstance().getUserInfoByName(target);
        P2pCallHelper helper = new P2pCallHelper(host, user, 1);
        helper.makeCall();
        return null;
    }

    /**
     * When granted, dismisses the tagged dialog first. The rationale helper runs before the
     * permission check: if RECORD_AUDIO is held, an audio-only call starts; otherwise, if the
     * helper returned true, RecordAudioSubscriber handles the new request.
     */
    private kotlin.Unit onAudioCallPermission(Activity activity, Boolean granted) {
        if (granted) {
            AKeyDialog dialog = (AKeyDialog) getTag(R.id.tv_approval_key);
            dialog.dismiss();
        }
        boolean isShouldShowRequestPermissionRationale = GardeRexUtils.handlePermissionDenied(host, ResourceUtils.getString(host.getContext(),R.string.boxtalk_request_audio, AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true);
        if (GardeRexUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO))
            GardeRexUtils.prepareAVCall(activity, target, false, false);
        else if (isShouldShowRequestPermissionRationale)
            host.getRxPermissions().request(Manifest.permission.RECORD_AUDIO).subscribe(new RecordAudioSubscriber(this, activity));
        return null;
    }

    private void dismissAlert(View view) {
        host.dismissAlertDialog();
    }


    /**
     * 检测当前是否含有某个子项目
     */
    private boolean hasOp(int opKey) {
        OpItem op = (OpItem) opItems.get(opKey);
        return op != null;
    }

    /**
     * 添加额外选项 如果重复也没关系
     */
    public void addSomeOP(ArrayList<Integer> list){
        adapter.addSomeOP(list);
    }

    public void addSomeOP(SparseIntArray array){
        adapter.addSomeOP(array);
    }

    /**
     * Does not refresh the grid; the value takes effect at the next refreshOP through initOps.
     */
    public void setChatAllowRedPacket(boolean allowRedPacket){
        chatAllowRedPacket = allowRedPacket;
    }

    /**
     * 获取当前的数据
     */
    public SparseArray<OpItem> getDate() {
        return adapter.ops;
    }

    /**
     * EventBus registration follows window attach and detach, so events only arrive while the view
     * is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        EventBusUtils.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatEvent chatEvent){
    }

    /**
     * Adds send file to ops or removes it, and refreshes and notifies only when ops actually
     * changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowChangedEvent event) {
        chatAllowed = event.getAllow();
        if (chatAllowed) {
            OpItem opItem = (OpItem) adapter.ops.get(sendFileKey);
            if (opItem == null) {
                adapter.ops.put(sendFileKey, opItems.get(sendFileKey));
                adapter.refreshVisibleOps();
                adapter.notifyDataSetChanged();
            }
        } else {
            OpItem opItem = (OpItem) adapter.ops.get(sendFileKey);
            if (opItem != null) {
                adapter.ops.remove(sendFileKey);
                adapter.refreshVisibleOps();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 此对象必须被准备好
     */
    public void prepare(IBaseActivity host, String target,String extraInfo, boolean chatAllowed){
        this.host = host;
        this.target = target;
        this.extraInfo = extraInfo;

        if (adapter != null && (this.chatAllowed ^ chatAllowed)) {
            this.chatAllowed = chatAllowed;
            adapter.refreshVisibleOps();
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshOP(ArrayList<Integer> inits){
        adapter.refreshOps(inits);
    }

    public void setConnectionService(ICoreService connectionService){
        this.connectionService = connectionService;
    }
    public void setGroup(boolean group) {
        isGroup = group;
    }
    /**
     * mimo talk 专用的切换
     */
    public void showMimoTalkOp(){
        List mimoList = filterMimoList(adapter.getMimoList());
        adapter.setMimoList(mimoList);
        adapter.swtichToMimoTalkMode();
    }

    public void showNormalOp(){
        adapter.swtichToNormalMode();
    }

    private List filterMimoList(List mimoList){
        User user = UserManager.getInstance().getUserInfoByName(target);
        Iterator<OpItem> opItemIterator = mimoList.iterator();
        while (opItemIterator.hasNext()){
            OpItem opItem = opItemIterator.next();
            if (shouldHideOp(user, opItem.key)){
                opItemIterator.remove();
            }
        }

        return mimoList;
    }

    /**
     * Keys 0x81 to 0x86 each hide when their matching contact field of the user is empty. Every
     * other key is kept.
     */
    private boolean shouldHideOp(User user, int key){
        switch (key){
            case 0x81:
                if (TextUtils.isEmpty(user.getWeChatNick()))
                    return true;
                break;

            case 0x82:
                if (TextUtils.isEmpty(user.getPhone()))
                    return true;
                break;

            case 0x83:
                if (TextUtils.isEmpty(user.getEmailAddress()))
                    return true;
                break;

            case 0x84:
                if (TextUtils.isEmpty(user.getThurayaId()))
                    return true;
                break;

            case 0x85:
                if (TextUtils.isEmpty(user.getBdsId()))
                    return true;
                break;

            case 0x86: //whatsapp
                if (TextUtils.isEmpty(user.getWhatsAppId()))
                    return true;
                break;
        }

        return false;
    }

}
