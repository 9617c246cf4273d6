/*
 * Builds the "mine" page fragment, which inflates the menu layout, binds its rows and fills the
 * header from the current user, the enterprise info, the user's role and app-wide settings held by
 * AppConfigManager. onCreateView binds the views and wires each row to an activity launch or a web
 * page. It also observes update info to show a new-version hint, then calls showReqFromOtherBox
 * and refreshMyInfoView. refreshMyInfoView stores the user in currentUser, which the role,
 * invite-code, QR-code and buy-box handlers read later. The public refresh methods touch the bound
 * views, so they need onCreateView to have run first.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.NewManageOnlineDeviceActivity;
import app.im.R;
import ak.im.module.EnterpriseInfo;
import ak.im.module.Role;
import ak.im.module.Server;
import ak.im.module.UpdateBean;
import ak.im.module.User;
import app.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.ui.activity.settings.SettingsActivity;
import im.ui.view.OnlineDeviceAdapter;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DensityUtil;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ShareUtils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.asim.protobuf.Garderex;

import event.NoUserMeEvent;

import java.util.ArrayList;
import java.util.List;

import flavor.BuildFlavor;

public class MineFragment extends BaseFragment{

    private LinearLayout shareAkchatLayout;
    private TextView reqBoxText;
    private TextView reqPaopaoText;
    private View feedbackPaopaoText;
    private View contactFeedbackLayout;
    private View feedbackDividerLine;
    TextView versionText;
    private View caView;
    private View headLayout = null;
    private LinearLayout deviceLayout = null;
    private ImageView avatarImage = null;
    private ImageView sexIcon = null;
    private TextView nickText = null;
    private TextView asimIdText = null;
    private TextView shareAkchatText = null;
    private TextView placeholderText = null;
    private LinearLayout myEnterpriseLayout = null;
    private ListView onlineDeviceList = null;
    private List deviceList = new ArrayList();
    /**
     * Set by refreshMyInfoView from the in-memory user or else the locally stored one; it stays
     * null until one of them is found.
     */
    private User currentUser = null;
    private TextView enterpriseNameText = null;
    private OnlineDeviceAdapter deviceAdapter;
    /**
     * Becomes true at the end of onCreateView and false in onDestroy; isExist returns it.
     */
    private boolean visible = false;


    private IBaseActivity baseActivity;
    private View broadcastMessageView;
    private View vipSatelliteView;
    private View checkPositionView;
    private View backgroundView;
    private ImageView dlpIcon;
    private View boxtalkManagerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement IBaseActivityProvider, or this cast throws
        // ClassCastException when the fragment is created.
        baseActivity = ((IBaseActivityProvider) getActivity()).getIBaseActivity();
    }

    private TextView buyBoxView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_slide_menu, container, false);
        View settings_view = view.findViewById(R.id.ll_start_settings);
        feedbackDividerLine = view.findViewById(R.id.line_operator);
        settings_view.setOnClickListener(v -> openSettings(v));
        versionText = view.findViewById(R.id.tv_mine_asim_version);
        // The fragment is the lifecycle owner, so each posted UpdateBean, null included, reaches
        // showUpdateVersion while the fragment is at least started.
        UpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(this, (UpdateBean u) -> showUpdateVersion(u));
        dlpIcon = view.findViewById(R.id.iv_user_dlp);
        myEnterpriseLayout = view.findViewById(R.id.my_enterprise_layout);
        enterpriseNameText = view.findViewById(R.id.my_enterprise_name_txt);
        TextView buyEnterpriseView = view.findViewById(R.id.tv_buy_enterprise);
        TextView feedbacView = view.findViewById(R.id.tv_feedback);
        // Shown here, but refreshMyInfoView hides it again whenever it finds a user.
        myEnterpriseLayout.setVisibility(View.VISIBLE);
        View edit_btn = view.findViewById(R.id.iv_modify);
        edit_btn.setOnClickListener(v -> openProfileFromEdit(v));
        headLayout = view.findViewById(R.id.ll_head);
        headLayout.setOnClickListener(v -> openProfileFromHead(v));
        deviceLayout = view.findViewById(R.id.user_device_layout);
        deviceLayout.setOnClickListener(v -> openOnlineDevices(v));
        avatarImage = view.findViewById(R.id.user_avatar_img);
        sexIcon = view.findViewById(R.id.sex_icon);
        ImageView qrCodeImage = view.findViewById(R.id.qr_code);
        nickText = view.findViewById(R.id.tv_my_nick);
        shareAkchatText = view.findViewById(R.id.tv_share_akchat);
        shareAkchatText.setText(ResourceUtils.getString(context, R.string.share_invite_code));
        asimIdText = view.findViewById(R.id.tv_asimid);
        LinearLayout asimIdLayout = view.findViewById(R.id.user_asimid_layout);
        shareAkchatLayout = view.findViewById(R.id.ll_share_akchat);
        vipSatelliteView = view.findViewById(R.id.tvVipSatellite);
        checkPositionView = view.findViewById(R.id.tvCheckMyPosition);
        backgroundView = view.findViewById(R.id.rl_bg);

        caView = view.findViewById(R.id.tv_ca);
        buyBoxView = view.findViewById(R.id.buy_boxtalk);
        buyBoxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The box master, found by matching the user name against the configured
                    // master name, gets the invite-code screen, and every other user is sent to
                    // the box purchase page.
                    if (currentUser.getName().equals(AppConfigManager.getInstance().getBoxMasterName())){
                        Intent intent = new Intent(getActivity(), BoxInviteCodeActivity.class);
                        startActivity(intent);
                    }else {
                        // Joins the M5M base with the mall purchase path, passing the server's
                        // enterprise id as boxid and from=1; the page opens in whatever app
                        // handles ACTION_VIEW for that URI.
                        String boxShopUrl = AppConfigManager.getInstance().getM5MBase()+"/app/mallBoxPurchase?boxid="+AppConfigManager.getInstance().getServer().getEnterpriseId()+"&from=1";
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(boxShopUrl);
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.i("MineFragment","buyBox error is "+e.getMessage());
                }

            }
        });

        broadcastMessageView = view.findViewById(R.id.tv_broadcast_message);
        broadcastMessageView.setOnClickListener(v -> openBroadcastMessage(v));

        // The certificate entry is hidden at creation, although its click listener is still
        // attached below.
        hideCaView();
        caView.setOnClickListener(v -> openCertManage(v));
        onlineDeviceList = view.findViewById(R.id.lv_online_device);
        onlineDeviceList.setVisibility(View.GONE);
        if (BuildFlavor.isFlavor("boxtalk")){
            deviceLayout.setVisibility(View.GONE);
        }
        deviceAdapter = new OnlineDeviceAdapter(context,deviceList);

        // Long press is off on the id text; a tap goes to onAsimIdClicked, which acts only when no
        // id is set.
        asimIdText.setLongClickable(false);
        asimIdText.setOnClickListener(asimIdClickListener);
        qrCodeImage.setOnClickListener(this::onQrCodeClicked);
        boxtalkManagerView = view.findViewById(R.id.start_manager_boxtalk);
        boxtalkManagerView.setOnClickListener(v->{
            openBoxTalkManage(v);
        });

        reqBoxText = view.findViewById(R.id.req_box);
        reqPaopaoText = view.findViewById(R.id.req_paopao_txt);
        contactFeedbackLayout = view.findViewById(R.id.contact_feedback_layout);
        feedbackPaopaoText = view.findViewById(R.id.feedback_paopao_txt);
        contactFeedbackLayout.setOnClickListener(v-> openFeedback(v));
        // These fill the views bound above, so they must run after every findViewById; visible
        // becomes true afterwards even if refreshMyInfoView returned early without a user.
        showReqFromOtherBox();
        refreshMyInfoView();
        visible = true;
        updateInviteCodeView();
        if (!isShareEnabled()) {
            shareAkchatLayout.setVisibility(View.GONE);
        }

        View shareAkchatLayout = view.findViewById(R.id.ll_share_asim);
        shareAkchatLayout.setVisibility(View.GONE);
        shareAkchatLayout.setOnClickListener(v -> shareApp(v));
        TextView serverId = view.findViewById(R.id.server_id_view);
        if(AppConfigManager.getInstance().getServer() == null) {
            serverId.setVisibility(View.GONE);
        }else {
            serverId.setText(ResourceUtils.getString(context, R.string.login_server_id) + " " + AppConfigManager.getInstance().getServer().getEnterpriseId());
            serverId.setVisibility(View.GONE);
        }
        return view;
    }



    /**
     * Always returns true, so updateInviteCodeView always does its work and the share row is never
     * hidden in onCreateView.
     */
    private boolean isShareEnabled(){
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Feedback support is read again on each resume, so a changed config shows up when the
        // page returns.
        refreshFeedbackUi();
    }

    /**
     * Needs currentUser to have been set by an earlier refreshMyInfoView; if it is null, the role
     * lookup throws NullPointerException.
     */
    public void onRoleChangedEvent() {
        Role role = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
        updateBroadcastVisibility(role);
        updateDeviceLayout();
        updateInviteCodeView();
    }

    public void refreshFeedbackUi() {
        Log.debug("MineFragment", "supportFeedback "+AppConfigManager.getInstance().supportNormalFeedback());
        // When feedback is supported, the row and its divider are shown and the badge is hidden;
        // otherwise the row and divider are hidden and the badge is left as it was.
        if (AppConfigManager.getInstance().supportNormalFeedback()) {
            contactFeedbackLayout.setVisibility(View.VISIBLE);
            feedbackDividerLine.setVisibility(View.VISIBLE);
            feedbackPaopaoText.setVisibility(View.GONE);
        } else {
            contactFeedbackLayout.setVisibility(View.GONE);
            feedbackDividerLine.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to the locally stored user for the configured username. If neither exists, it
     * sends a NoUserMeEvent and leaves the views and currentUser unchanged, with
     * currentUser possibly null.
     */
    public void refreshMyInfoView() {
        // These two entries are hidden on every call, before the user lookup, so they stay hidden
        // even when no user is found.
        vipSatelliteView.setVisibility(View.GONE);
        checkPositionView.setVisibility(View.GONE);
        currentUser = UserManager.getInstance().getUserMe();
        if (currentUser == null) {
            Log.w("MineFragment", "getUserMe is null so need not update my info.");
            currentUser = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
            if (currentUser == null) {
                Log.w("MineFragment", " dbUser is null so need not update my info.");
                EventBusUtils.sendEvent(new NoUserMeEvent());
                return;
            }
        }
        Log.i("MineFragment","check my binding id:" + currentUser.getBindingID());
        showAsimId();

        // A null nickname hides the text; any non-null one, even an empty one, is shown in white.
        if(currentUser.getNickName() == null) {
            nickText.setVisibility(View.GONE);
        }else{
            String nickname = currentUser.getNickName();
            if (nickText != null) {
                nickText.setText(nickname);
            } else {
                Log.w("MineFragment","my nick name txt is null ,so pls check your code");
            }
            nickText.setTextColor(getResources().getColor(R.color.white));
        }

        // A null gender leaves the icon and background as they were. Female and Male each pick a
        // matching icon and background. Any other value gets the male background and hides the
        // icon, though the male icon is still set on it.
        if(currentUser.getGender() != null) {
            int res = R.drawable.ic_male_white;
            if(currentUser.getGender().equals(Garderex.Sex.Female.toString())) {
                res = R.drawable.ic_female_white;
                setHeaderBackground(R.drawable.bg_menu_female);
            }else if(currentUser.getGender().equals(Garderex.Sex.Male.toString())){
                res = R.drawable.ic_male_white;
                setHeaderBackground(R.drawable.bg_menu_male);
            }else{
                setHeaderBackground(R.drawable.bg_menu_male);
                sexIcon.setVisibility(View.GONE);
            }
            sexIcon.setImageResource(res);
        }

        // The name text and its QR-code click are set only when the name is non-empty; otherwise
        // the earlier text and listener remain.
        EnterpriseInfo info = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
        if (info != null) {
            if(!StringUtils.isEmptyString(info.enterpriseName)) {
                enterpriseNameText.setText(info.enterpriseName);
                enterpriseNameText.setOnClickListener(v-> showEnterpriseQrCode(info, v));
            }
        }
        // A null role leaves broadcast visibility to the server check alone, and leaves the
        // invite-code entry enabled.
        Role role = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
        updateInviteCodeView();
        updateBroadcastVisibility(role);
        // Hidden on every successful refresh, which overrides the VISIBLE set in onCreateView.
        myEnterpriseLayout.setVisibility(View.GONE);
        GlideImageManager.getInstance().displayUserAvatar(currentUser, avatarImage);
        //设置我的DLP开关
        updateDlpIcon(isDlpSupported());
        Log.d("dev",currentUser.getName()+"master is "+AppConfigManager.getInstance().getBoxMasterName());
        // The manager entry shows only when the user name equals the configured box master name,
        // the same test the buy-box click uses.
        if (!currentUser.getName().equals(AppConfigManager.getInstance().getBoxMasterName())){
            boxtalkManagerView.setVisibility(View.GONE);
        }else {
            boxtalkManagerView.setVisibility(View.VISIBLE);
        }
        updateDeviceLayout();
    }

    public void showReqFromOtherBox(){
        // Reads the static request count and the last request kept on AppConfigManager; a count
        // above zero shows both the text and the badge.
        if (AppConfigManager.lastConnectReqCount > 0){
            reqBoxText.setVisibility(View.VISIBLE);
            reqPaopaoText.setVisibility(View.VISIBLE);
            // With no stored request, the text keeps whatever it showed before.
            if (AppConfigManager.lastConnectRequest != null){
                reqBoxText.setText(AppConfigManager.lastConnectRequest.getNotice().getServerId());
            }
            Log.i("MineFragment","last_connect_req_count "+ AppConfigManager.lastConnectReqCount);
            // The badge shows the raw count, so 3 pending requests give "3".
            reqPaopaoText.setText(AppConfigManager.lastConnectReqCount+"");
        }else {
            reqBoxText.setVisibility(View.GONE);
            reqPaopaoText.setVisibility(View.GONE);
        }
    }

    private void openProfileFromHead(View v) {
        Intent intent = new Intent(context, ProfileActivity.class);
        startActivity(intent);
    }

    public void hideVersion() {
        // Guards calls made before onCreateView has bound the text.
        if (versionText == null) return;
        versionText.setVisibility(View.GONE);
    }

    private void openOnlineDevices(View v) {
        Intent intent = new Intent(context, NewManageOnlineDeviceActivity.class);
        startActivity(intent);
    }

    private void openBroadcastMessage(View v) {
        Intent intent = new Intent(getContext(), BroadcastMessageActivity.class);
        startActivity(intent);
    }

    private void openCertManage(View v){
        Intent intent = new Intent(getContext(), CertManageActivity.class);
        startActivity(intent);
    }

    private void openInviteCode(View v) {
        Intent intent = new Intent();
        intent.setClass(context, InviteCodeActivity.class);
        startActivity(intent);
    }

    private void showEnterpriseQrCode(EnterpriseInfo info, View v) {
        String server = info.discoverServerIP;
        // The boxtalk flavor encodes the discovery id instead of the enterprise's discover server
        // IP; the QR screen gets type "server" and a null last argument.
        if (BuildFlavor.isFlavor("boxtalk")){
            server = AppConfigManager.getInstance().getDiscoveryId();
        }
        GardeRexUtils.startQRCodeActivity(MineFragment.this.getActivity(), "server", server, null);
    }

    View.OnClickListener asimIdClickListener = v->onAsimIdClicked(v);

    private void showAsimId() {
        if (currentUser != null) {
            String asimid = currentUser.getAkeyId();
            // A null or empty id shows the localized not-set string in place of an id.
            if (TextUtils.isEmpty(asimid)) {
                asimIdText.setText(ResourceUtils.getString(context, R.string.asimid_not_set));
            } else if (asimid.length() > 0) {

                asimIdText.setText(asimid);
            }
        }
    }

    private void hideCaView() {
        caView.setVisibility(View.GONE);
    }

    private void updateInviteCodeView(){
        // No user or no role leaves the entry enabled in the light color. A role that forbids
        // sharing invitation codes disables and greys it, so taps are ignored even though the
        // listener below is still set.
        if (isShareEnabled()){
            Role role = currentUser == null ? null : RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
            if (role != null){
                if (role.isShare_invitation_code()) {
                    shareAkchatText.setEnabled(true);
                    shareAkchatText.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
                } else {
                    shareAkchatText.setEnabled(false);
                    shareAkchatText.setTextColor(getResources().getColor(R.color.grey));
                }
            }else {
                shareAkchatText.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
                shareAkchatText.setEnabled(true);
            }
            shareAkchatText.setOnClickListener(v -> openInviteCode(v));
        }
    }


    private void updateBroadcastVisibility(Role role) {
        Server server = AppConfigManager.getInstance().getServer();
        // An enterprise id that hideForPutAway matches hides the broadcast entry whatever the
        // role. Otherwise the role's group-send flag decides, and a null role changes nothing.
        if (server != null && AKCAppConfiguration.INSTANCE.hideForPutAway(server.getEnterpriseId())) {
            broadcastMessageView.setVisibility(View.GONE);
        }  else if (role != null) {
            if (role.isAllow_group_send()) {
                broadcastMessageView.setVisibility(View.VISIBLE);
            } else {
                broadcastMessageView.setVisibility(View.GONE);
            }
        }
    }


    private void updateDeviceLayout(){
        // On a device that is not the master, the row is hidden and
        // AKApplication.finishDeviceActivity is also called.
        if (!AppConfigManager.getInstance().isMasterDevice()){
            deviceLayout.setVisibility(View.GONE);
            AKApplication.finishDeviceActivity();
        }else {
            deviceLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setHeaderBackground(int res) {
        backgroundView.setBackgroundResource(res);
    }

    private void updateDlpIcon(boolean isSupport) {
        // Nothing happens if the DLP icon view is absent; otherwise DLPManger sets the icon from
        // the support flag.
        if (dlpIcon != null) {
            DLPManger.setUserDLPIcon(dlpIcon, isSupport);
        }
    }

    private boolean isDlpSupported() {
        return AppConfigManager.getInstance().isSupportDLP();
    }

    private void onAsimIdClicked(View v) {
        String asimid = null;
        // Reads the user again from UserManager rather than using currentUser; if there is none,
        // it logs and returns.
        User u = UserManager.getInstance().getUserMe();
        if (u != null) {
            asimid = u.getAkeyId();
        } else {
            Log.e("MineFragment", "click my AK id but me is null");
            return;
        }
        // Only an unset id (null or empty) opens the id editor, with the user's JID as "user_jid"
        // and request code 52; when an id is set, the tap does nothing.
        if (asimid == null || asimid.length() <= 0) {
            Intent intent = new Intent(context, ModifyAsimIdActivity.class);
            intent.putExtra("user_jid", UserManager.getInstance().getUserMe().getJID());
            startActivityForResult(intent, 52);
        }
    }

    private void onQrCodeClicked(View v) {
        // Opens the QR screen only when the user and its id are present, passing type "userinfo",
        // the user name and the id.
        if(currentUser != null && currentUser.getAkeyId() != null) {
            GardeRexUtils.startQRCodeActivity(getActivity(), "userinfo", currentUser.getName(), currentUser.getAkeyId());
        }
    }

    private void openBoxTalkManage(View v){
        Intent intent = new Intent(getActivity(), BoxTalkManageActivity.class);
        // Launches from the host activity directly, so the fragment must be attached; otherwise
        // getActivity() returns null.
        getActivity().startActivity(intent);
    }

    /**
     * Static, so it does not use the fragment; it launches from the application's top activity
     * with the name of the user that loadFeedBackUser returns.
     */
    private static void openFeedback(View v) {
        User user = UserManager.getInstance().loadFeedBackUser();
        GardeRexUtils.startFeedBackActivity(AKApplication.getTopActivity(),user.getName(),"",null);
    }

    private void openSettings(View v){
        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);
        startActivity(intent);
    }

    private void showUpdateVersion(UpdateBean updateBean) {
        // The hint is hidden when there is no update info, when the upgrade flag is 0, or when
        // AppConfigManager says to hide the update pop for this bean.
        if (updateBean == null || updateBean.getUpgrade() == 0 ||
                AppConfigManager.getInstance().needHideUpdatePop(updateBean)) {
            versionText.setVisibility(View.GONE);
            return;
        }
        versionText.setVisibility(View.VISIBLE);
        // getBigVersion shortens the target version before it goes into the localized new-version
        // string.
        versionText.setText(String.format(ResourceUtils.getString(context, R.string.settings_asim_new_version),
                UpdateManager.Companion.getInstance().getBigVersion(updateBean.getTargetVersion() )));
        Drawable drawable = getResources().getDrawable(R.drawable.shape_update_dot);
        /// 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // Converts 8 dp to pixels for the gap between the red dot and the text.
        versionText.setCompoundDrawablePadding(DensityUtil.dip2px(8.0F));
        versionText.setCompoundDrawables(drawable, null, null, null);
    }

    private void openProfileFromEdit(View v) {
        Intent intent = new Intent();
        intent.setClass(context, ProfileActivity.class);
        startActivity(intent);
    }

    private void shareApp(View view) {
        ShareUtils shareUtil = new ShareUtils(getActivity(), context);
        shareUtil.startShare(true, "");
    }

    /**
     * Reports true only between the end of onCreateView and onDestroy.
     */
    public boolean isExist(){
        return visible;
    }
}
