/*
 * Shows a QR code for a user, group, channel, bot or server, chosen by the "type" intent extra,
 * together with an avatar, a name and an ID label, and lets the user save the code to the gallery
 * or share it. init reads the extras, sets the title and a placeholder avatar, then calls
 * startGenerateQRCode. That method loads the avatar and calls loadQRCode, which builds the bitmap
 * off the main thread, stores it in qrBitmap and posts a QRCodeGeneratedEvent; the EventBus
 * handler then puts the bitmap into the image view. refreshView runs on every resume and fills the
 * name and ID text. Save and share both go through checkStoragePermission, which runs
 * saveQRCodeToGallery or shareQRCodeImage once storage permission is held or granted; neither does
 * anything while qrBitmap is still null.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.EnterpriseInfo;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.QrCodeUtils;
import app.im.BroadcastActions;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import app.resources.Md5Utils;

import events.QRCodeGeneratedEvent;
import app.event.GroupDismissEvent;

import callback.Invokable;

import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import rx.RxObserver;

import app.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QRCodeActivity extends SwipeBackActivity {
    private final static String TAG = "QRCodeActivity";
    private TextView titleView;
    private ImageView avatarView;
    private TextView nickNameView;
    private TextView aliasView;
    private ImageView qrCodeView;
    /**
     * Null until loadQRCode's observer stores a result, from onNext or from the onError fallback.
     * Save, share and the QRCodeGeneratedEvent handler all read it, and onDestroy recycles it.
     */
    private Bitmap qrBitmap;
    private Button saveOnlyButton;
    /**
     * Holds the "type" extra. The values "userinfo", "groupinfo", "channelinfo", "botinfo" and
     * "server" select the branches below; refreshView logs and returns for any other value.
     */
    private String chatType;
    /**
     * Holds the "info" extra. It is used only to name the gallery file, and targetName is used
     * instead when it is empty.
     */
    private String info;
    /**
     * Holds the "name" extra: the key for the group, channel and bot lookups, the ID passed to
     * loadQRCode, and the MD5 input for the file names.
     */
    private String targetName;
    /**
     * In the shown code this field is written only by startGenerateQRCode, when a group has no
     * thumbnail key; refreshView declares a local variable of the same name.
     */
    private Group group;
    /**
     * Re-themes the title when the security state broadcast arrives. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastActions.ACTION_SECURITY_STATE_CHANGED)) {
                updateTitleTheme();
            }
        }
    };

    /**
     * Serves as the Observable source for sharing and runs on the io scheduler. It writes qrBitmap
     * into the global cache directory under the MD5 of targetName, with no extension, then emits
     * that path once and completes. Any earlier file at that path is deleted first, so a repeated
     * share of the same target writes a fresh copy.
     */
    private void saveQRCodeToFile(ObservableEmitter<String> e) {
        String qrCodePath = FileUtil.getGlobalCachePath();
        String qrCodeFile = qrCodePath + Md5Utils.MD5Encode(targetName);
        FileUtil.createDir(new File(qrCodePath));
        File fll = new File(qrCodeFile);
        if(fll.exists()){
            fll.delete();
        }
        ImageUtil.saveImage(qrBitmap, qrCodeFile, false);
        e.onNext(qrCodeFile);
        e.onComplete();
    }

    /**
     * The String-to-String shape lets it be passed as an Invokable; the argument is returned
     * unchanged. With no bitmap it returns at once. Otherwise the file write runs on io, and
     * QRCodeShareObserver receives the path on the main thread.
     */
    private String shareQRCodeImage(String value) {
        if (qrBitmap == null) {
            return value;
        }
        // subscribeOn decides where saveQRCodeToFile runs even though it comes after observeOn in
        // the chain; observeOn moves only the downstream onNext onto the main thread.
        Observable.create((ObservableOnSubscribe<String>) this::saveQRCodeToFile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new QRCodeShareObserver(this));
        return value;
    }

    /**
     * Runs synchronously on the caller's thread. It writes qrBitmap as "<MD5>.jpg" into the
     * attachment image directory, asks MediaScannerConnection to index the file so it appears in
     * media listings, and shows a toast with the directory. Any exception is printed and reported
     * with a failure toast. The argument is returned unchanged in every case.
     */
    private String saveQRCodeToGallery(String value) {
        try {
            if (qrBitmap != null) {
                String saveImgPath = FileUtil.getSaveAttachImagePath();
                File file = new File(saveImgPath);
                if(!file.exists()){
                    file.mkdirs();
                }
                String fileName;
                // The file name is the MD5 of info, or of targetName when info is empty. Saving
                // the same target twice therefore writes to the same path.
                if(TextUtils.isEmpty(info)){
                    fileName = Md5Utils.MD5Encode(targetName);
                }else{
                    fileName = Md5Utils.MD5Encode(info);
                }
                String imgPath = file + "/" + fileName + ".jpg";
                ImageUtil.saveImage(qrBitmap, imgPath, false);
                MediaScannerConnection.scanFile(context, new String[]{imgPath}, null, null);
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.qr_code_saved_in_x, saveImgPath));
            }
        }catch (Exception e){
            e.printStackTrace();
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.qr_code_save_fail));
        }
        return value;
    }

    /**
     * Chooses between the secure and the non-secure title color and selector based on
     * AKeyManager.isSecurity(). titleView must already be bound by init, because refreshView and
     * actionReceiver both call this.
     */
    private void updateTitleTheme() {
        View titleLayout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * isSave set to true saves to the gallery; false shares. If READ_EXTERNAL_STORAGE is already
     * held, the action runs at once. Otherwise a request is made only when handlePermissionDenied
     * returned true. On API 33 and above it asks for READ_MEDIA_IMAGES and READ_MEDIA_VIDEO; on
     * older versions it asks for read and write external storage. If neither condition holds,
     * nothing happens.
     */
    private void checkStoragePermission(boolean isSave){
        //检查当前的权限
        Invokable<String,String> saveQRCodeToGallery = this::saveQRCodeToGallery;
        Invokable<String,String> shareQRCodeImage = this::shareQRCodeImage;
        // This call is made on every path, but its result matters only when the permission is not
        // yet held.
        boolean ha = GardeRexUtils.handlePermissionDenied(getIBaseActivity(),ResourceUtils.getString(context,R.string.boxtalk_request_store, AKApplication.getAppName()),
                Manifest.permission.READ_EXTERNAL_STORAGE,true);
        if(GardeRexUtils.judgeThePermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
            if(isSave){
                saveQRCodeToGallery.invoke("");
            }else{
                shareQRCodeImage.invoke("");
            }
        }else if(ha) {
            //请求写存储卡权限
            Observable<Boolean> permissionRet;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionRet = getIBaseActivity().getRxPermissions().
                        request(Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO);
            } else {
                permissionRet = getIBaseActivity().getRxPermissions().
                        request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Each emitted result goes to onPermissionResult, which runs the chosen action only
            // for true; a false result is dropped with no feedback.
            permissionRet.subscribe(granted -> onPermissionResult(isSave, saveQRCodeToGallery, shareQRCodeImage, granted));
        }
    }

    private static void onPermissionResult(boolean isSave, Invokable<String, String> saveQRCodeToGallery, Invokable<String, String> shareQRCodeImage, Boolean granted) {
        if (granted) {
            if(isSave){
                saveQRCodeToGallery.invoke("");
            }else{
                shareQRCodeImage.invoke("");
            }
        }
    }

    private void requestSaveQRCode() {
        checkStoragePermission(true);
    }

    /**
     * Turns the ID and type into encrypted content with QrCodeUtils, then builds the QR bitmap on
     * io while a progress dialog shows. On success the bitmap is stored and QRCodeGeneratedEvent
     * is posted. On error the dialog closes, the same content is encoded with encodeAsBitmap as a
     * fallback, and the event is posted even if that result is null; the handler then only logs.
     */
    private void loadQRCode(String akeyID, String type) {
        String encodeString = QrCodeUtils.getQRCodeEncrypedContent(akeyID, type);
        QrCodeUtils.getQRCode(encodeString).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Bitmap>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                e.printStackTrace();
                qrBitmap = QrCodeUtils.encodeAsBitmap(encodeString,null);
                EventBus.getDefault().post(new QRCodeGeneratedEvent());
            }

            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // onSubscribe runs on the thread that calls subscribe, so the dialog appears on
                // the main thread before the io work starts.
                getIBaseActivity().showPGDialog(null,ResourceUtils.getString(context,R.string.please_wait),true);
            }

            @Override
            public void onNext(Bitmap bitmap) {
                getIBaseActivity().dismissPGDialog();
                qrBitmap = bitmap;
                // A null emission closes the activity instead of showing an empty code.
                if(qrBitmap != null) {
                    EventBus.getDefault().post(new QRCodeGeneratedEvent());
                }else{
                    Log.w(TAG,"bitmap is null ");
                    finish();
                }
            }
        });
    }

    private void requestShareQRCode() {
        checkStoragePermission(false);
    }

    /**
     * Binds views, reads the type, info and name extras, sets the title and placeholder avatar for
     * each type, starts avatar and QR generation, and binds the buttons. It runs from onCreate and
     * again from onNewIntent, so each call replaces the listeners and restarts generation for the
     * current intent's extras.
     */
    private void init() {
        titleView = findViewById(R.id.tv_title_back);
        titleView.setOnClickListener(this::onBackClicked);
        avatarView = findViewById(R.id.avatar_img);
        nickNameView = findViewById(R.id.nick_name_txt);
        aliasView = findViewById(R.id.tv_alias);
        qrCodeView = findViewById(R.id.qr_code_img);
        LinearLayout transmitLayout = findViewById(R.id.ll_save_transmit);
        saveOnlyButton = findViewById(R.id.btn_save_only);
        qrCodeView.setOnLongClickListener(v -> onQRCodeLongClick(v));
        Intent intent = getIntent();
        if (intent != null) {
            chatType = intent.getStringExtra("type");
            // The server type shows only the save-only button; every other type shows the
            // save-and-transmit row.
            if(TextUtils.equals(chatType,"server")){
                saveOnlyButton.setVisibility(View.VISIBLE);
            }else{
                transmitLayout.setVisibility(View.VISIBLE);
            }
            info = intent.getStringExtra("info");
            targetName = intent.getStringExtra("name");
            if("userinfo".equals(chatType)) {
                titleView.setText(ResourceUtils.getString(context,R.string.my_qr_code));
            }else if("channelinfo".equals(chatType)){
                titleView.setText(ResourceUtils.getString(context,R.string.channel_qr_code));
                avatarView.setImageResource(R.drawable.ic_default_channel);
            }else if("groupinfo".equals(chatType)){
                avatarView.setImageResource(GlideImageManager.getInstance().getGroupDefaultIcon());
            }else if("botinfo".equals(chatType)){
                titleView.setText(ResourceUtils.getString(context,R.string.bot_qr_code));
                int defId;
                // Custom bots get the AI head placeholder, and other bots get the default bot
                // icon; startGenerateQRCode applies the same rule when no thumbnail exists.
                AKBot bot = BotManager.getSingleton().getBotAnyway(targetName);
                if(bot != null && bot.isCustom){
                    defId = R.drawable.ai_bot_head;
                }else{
                    defId = R.drawable.ic_default_bot;
                }
                avatarView.setImageResource(defId);
            }else if("server".equals(chatType)){
                titleView.setText(ResourceUtils.getString(context,R.string.server_qr_code));
                EnterpriseInfo enterpriseInfo = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
                if(enterpriseInfo != null){
                    GlideImageManager.getInstance().displayImage(enterpriseInfo.enterpriseLogoUrl,R.mipmap.app_logo,avatarView);
                }
            }
            startGenerateQRCode();
        }
        bindButtons();
    }

    /**
     * Puts the ID on the clipboard as plain text and confirms with a short toast. Both a click and
     * a long click on the alias label call this.
     */
    private void copyToClipboard(String alias) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("this is label", alias);
        cm.setPrimaryClip(data);
        ToastUtil.INSTANCE.showToast(this, ResourceUtils.getString(context, R.string.hint_copy_success),Toast.LENGTH_SHORT);
    }

    private void bindButtons() {
        Button saveButton = findViewById(R.id.btn_save);
        Button transmitButton = findViewById(R.id.btn_transmit);
        saveButton.setOnClickListener(this::onSaveClick);
        transmitButton.setOnClickListener(this::onTransmitClick);
        saveOnlyButton.setOnClickListener(this::onSaveOnlyClick);
    }

    /**
     * Fills the nickname and the "label + ID" text for the current type. For example, a channel
     * with ID 12345 shows the channel_id_colon string followed by 12345, while the server type
     * shows the discover server IP with an empty label. A missing user, group, channel, bot or
     * enterprise info, or an unknown type, logs and returns before updateTitleTheme is reached.
     */
    private void refreshView(){
        String nickName;
        String aKeyID;
        String aliasHint;
        if ("userinfo".equals(chatType)) {
            User me = UserManager.getInstance().getUserMe();
            if (me == null) {
                Log.w(TAG, "user me is null");
                return;
            }
            nickName = me.getNickName();
            aKeyID = me.getAkeyId();
            aliasHint = ResourceUtils.getString(context,R.string.asim_id_colon);
        }else if("groupinfo".equals(chatType)){
            Group group = GroupManager.getInstance().getGroupBySimpleName(targetName);
            if (group == null) {
                Log.w(TAG, "group is null");
                return;
            }
            nickName = group.getNickName();
            aKeyID = group.getAkeyId();
            aliasHint = ResourceUtils.getString(context,R.string.group_akey_id_colon);
        }else if("channelinfo".equals(chatType)){
            AKChannel channel = ChannelManager.getSingleton().getChannelAnyway(targetName);
            if (channel == null) {
                Log.w(TAG, "channel is null");
                return;
            }
            nickName = channel.nick;
            aKeyID = channel.channelID;
            aliasHint = ResourceUtils.getString(context,R.string.channel_id_colon);
        }else if("botinfo".equals(chatType)){
            AKBot bot = BotManager.getSingleton().getBotAnyway(targetName);
            if (bot == null) {
                Log.w(TAG, "bot is null");
                return;
            }
            nickName = bot.nick;
            aKeyID = bot.botID;
            aliasHint = ResourceUtils.getString(context,R.string.bot_id_colon);
        }else if("server".equals(chatType)){
            EnterpriseInfo enterpriseInfo = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
            if (enterpriseInfo == null) {
                Log.w(TAG, "EnterpriseInfo is null");
                return;
            }
            nickName = enterpriseInfo.enterpriseName;
            aKeyID = enterpriseInfo.discoverServerIP;
            aliasHint = "";
        }else{
            Log.w(TAG,"other type:" + chatType);
            return;
        }
        // A null nickname leaves the text view's earlier content in place.
        if (nickName != null) {
            nickNameView.setText(nickName);
        }
        // An empty ID also leaves the earlier label text and adds no copy listeners.
        if (!TextUtils.isEmpty(aKeyID)) {
            String aliasText = aliasHint + aKeyID;
            aliasView.setText(aliasText);
            // The lambdas capture this refresh's ID, and the next resume replaces them.
            aliasView.setOnClickListener(v -> onAliasClick(aKeyID, v));
            aliasView.setOnLongClickListener(v -> onAliasLongClick(aKeyID, v));
        }
        updateTitleTheme();
    }

    private void onBackClicked(View v) {
        QRCodeActivity.this.finish();
    }

    /**
     * Returning true consumes the long press, which saves to the gallery just as the save buttons
     * do.
     */
    private boolean onQRCodeLongClick(View view) {
        requestSaveQRCode();
        return true;
    }

    private void onSaveClick(View v) {
        requestSaveQRCode();
    }

    private void onTransmitClick(View v) {
        // In off-server mode only sharing is blocked, with a dialog; saving stays available.
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(this);
            return ;
        }
        requestShareQRCode();
    }

    private void onSaveOnlyClick(View v) {
        requestSaveQRCode();
    }

    private void onAliasClick(String aKeyID, View view) {
        copyToClipboard(aKeyID);
    }

    private boolean onAliasLongClick(String aKeyID, View view) {
        copyToClipboard(aKeyID);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_layout_activity);
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(BroadcastActions.ACTION_SECURITY_STATE_CHANGED);
        // The receiver and the EventBus subscription are registered before init starts QR
        // generation, so the QRCodeGeneratedEvent it posts finds this subscriber.
        GardeRexUtils.registerNewReceiver(this,actionReceiver,actionFilter);
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(actionReceiver);
        // The image view holds this same bitmap, so recycling here has to stay after the view is
        // no longer drawn, as it is at destroy time.
        if (qrBitmap != null)
            qrBitmap.recycle();
        super.onDestroy();
    }

    /**
     * Runs on the main thread and shows qrBitmap, which the event does not carry. Any
     * QRCodeGeneratedEvent posted while this activity is registered lands here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(QRCodeGeneratedEvent event){
        if(qrBitmap!=null){
            qrCodeView.setImageBitmap(qrBitmap);
        }else{
            Log.w(TAG,"bitmap is null ,not set qrcode");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes init read the new extras; the following onResume then refreshes the
        // labels for them.
        setIntent(intent);
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Any recreation that restores saved state closes the screen instead of rebuilding it.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Picks an avatar thumbnail key and a placeholder resource for the current type, shows the
     * avatar, then calls loadQRCode. For userinfo only the logged-in user's own avatar is looked
     * up. When targetName differs from the stored username, thumbKey stays null and the male
     * default icon is shown. A gender of "Female" or "Male" selects the matching icon; any other
     * value selects the generic user icon.
     */
    public void startGenerateQRCode() {
        //显示头像
        String thumbKey = null;
        int defId = R.drawable.ic_default_male;
        if ("userinfo".equals(chatType)) {
            if (targetName == null) {
                //没有传递用户id，直接跳过获取头像操作
            }else {
                // getUsername() must not return null here, because equals is called on its result.
                boolean isMe = targetName != null && AppConfigManager.getInstance().getUsername().equals(targetName);
                if (isMe) {
                    //获取自己的头像
                    User me = UserManager.getInstance().getUserMe();
                    if (me != null) {
                        thumbKey = me.getHeadImgThumb();
                        defId = "Female".equals(me.getGender()) ? GlideImageManager.getInstance().getFemaleDefaultIcon()
                                : "Male".equals(me.getGender()) ? GlideImageManager.getInstance().getMaleDefaultIcon() :
                                GlideImageManager.getInstance().getUserDefaultIcon() ;
                    }
                }
            }
        }else if("groupinfo".equals(chatType)) {
            if (targetName == null) {
                //没有传递群id，直接跳过获取头像操作
            } else {
                Group groupBaseInfo = GroupManager.getInstance().getGroupBySimpleName(targetName);
                defId = GlideImageManager.getInstance().getGroupDefaultIcon() ;
                if (groupBaseInfo != null) {
                    thumbKey = groupBaseInfo.getAvatarUrl();
                }
            }
        }else if("channelinfo".equals(chatType)){
            defId = R.drawable.ic_default_channel ;
            if (targetName != null) {
                AKChannel channel = ChannelManager.getSingleton().getChannelAnyway(targetName);
                if(channel != null){
                    thumbKey = channel.avatarKey;
                }
                defId = R.drawable.ic_default_channel ;
            }
        }else if("botinfo".equals(chatType)){
            defId = R.drawable.ic_default_bot ;
            if (targetName != null) {
                 AKBot bot = BotManager.getSingleton().getBotAnyway(targetName);
                defId = R.drawable.ic_default_bot ;
                 if(bot != null){
                     thumbKey = bot.avatarKey;
                     if(bot.isCustom){
                         defId = R.drawable.ai_bot_head;
                     }
                 }
            }
        }
        // An empty thumbnail key falls back to displayGroupAvatar for groups, to defId for other
        // types except the server, which keeps its logo. The group lookup is kept in the group field.
        if(TextUtils.isEmpty(thumbKey)){
            if("groupinfo".equals(chatType)){
                group = GroupManager.getInstance().getGroupBySimpleName(targetName);
                GlideImageManager.getInstance().displayGroupAvatar(group,avatarView);
            }else if(!"server".equals(chatType)){
                avatarView.setImageResource(defId);
            }
        }else{
            // A non-empty key becomes a download URL that Glide loads as a circle-cropped bitmap,
            // with defId shown if the load fails.
            String thumbPath = GardeRexUtils.getDownloadUrl(thumbKey);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.transform(new CircleCrop());
            requestOptions.error(defId);
            Glide.with(this).asBitmap().load(thumbPath).apply(requestOptions).into(avatarView);
        }
        // QR generation starts regardless of how the avatar load turns out, with targetName as the
        // ID.
        loadQRCode(targetName, chatType);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupDismissEvent event) {
        String groupSimpleName = event.getmGroupSimpleName();
        int mEventType = event.getmEventType();
        if(groupSimpleName != null){
            if (targetName != null && groupSimpleName.equals(targetName)) {
                if (2 == mEventType) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.group_expired));
                    QRCodeActivity.this.finish();
                }else  if (1 == mEventType) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.group_expired));
                    QRCodeActivity.this.finish();
                }else  if (3 == mEventType) {
                    QRCodeActivity.this.finish();
                }
            }
        }
    }
}
