/*
 * Chat settings screen: it clears all stored messages behind a confirmation dialog, toggles and
 * saves the pinned-top-chat flag, shows cloud storage used against its limit, and opens the cloud
 * drive, the retention help and the translation-language screens. onCreate calls init after
 * setContentView, because init looks up views by id and wires their listeners once. Each onResume
 * runs the capacity query again on an io thread and hands the result to showCapacity on the main
 * thread. It also recolours the title bar, so both reflect changes made while the screen was
 * hidden.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.LanguageManagerActivity;
import ak.im.ui.activity.SwipeBackActivity;
import im.ui.view.CapacityFormatUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import rx.RxObserver;

public class ChatSettingActivity extends SwipeBackActivity {
    /**
     * Created in onPreExecute of each clear task and dismissed in its post-execute step; it is a
     * field so both steps of the anonymous task reach the same dialog.
     */
    private ProgressDialog progressDialog;
    private View deleteAllView;
    private AKSwitchBtn stickSwitch;
    private TextView capacityText;
    /**
     * Replaced with a new observer on every queryMiyunCapacity call, so each resume subscribes
     * again.
     */
    private RxObserver capacityObserver;
    private TextView miyunCapText;
    private TextView backView;
    /**
     * Built on the first tap of the visibility row and reused after that; TipDialogClickListener
     * dismisses it through this field.
     */
    AKeyDialog tipDialog=null;

    private void init(){
        backView = findViewById(R.id.tv_title_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteAllView=findViewById(R.id.delete_all_message);
        deleteAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AKeyDialog dialog= new AKeyDialog(ChatSettingActivity.this);
                dialog.setTip(ResourceUtils.getString(context,R.string.delete_all_message));
                dialog.setPositiveButton(ResourceUtils.getString(context, R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation dialog is dismissed first. The clear then runs in an
                        // AsyncTask, so the message store is wiped off the main thread while a
                        // progress dialog covers the screen.
                        dialog.dismiss();
                        AsyncTask<Void, Void, Boolean> clearMsgTask = new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog=new ProgressDialog(ChatSettingActivity.this);
                                progressDialog.show();
                            }

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return clearAllMessages(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                showClearResult(result);
                            }

                            private void showClearResult(Boolean result) {
                                super.onPostExecute(result);
                                progressDialog.dismiss();
                                // clearAllMessages has three outcomes: true on success, false on
                                // rc -1, and null on any other negative code. Both null and false
                                // show the failure toast.
                                if(result==null){
                                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.delete_all_message_failed));
                                }else if(result){
                                    getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.delete_all_message_success));
                                }else {
                                    getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.delete_all_message_failed));
                                }
                            }

                            // Maps the return code of clearAllMsg. For example, rc 0 or 12 gives
                            // true, -1 gives false, and -5 gives null.
                            private Boolean clearAllMessages(Void... params) {
                                Thread.currentThread().setName("clear-msg");
                                int rc= MessageManager.getInstance().clearAllMsg();
                                Log.i("ChatSettingActivity","delete all message,result:"+rc);
                                if(rc==-1){
                                    return false;
                                }else if(rc>=0){
                                    return true;
                                }
                                return null;
                            }
                        };
                        clearMsgTask.execute();
                    }
                });
                dialog.setNegativeButton(ResourceUtils.getString(context, R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        stickSwitch=(AKSwitchBtn)findViewById(R.id.switch_session_stick);
        // Sets the initial state without firing the listener, so opening the screen does not write
        // the stored flag again.
        stickSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().isFixedTopChat());
        stickSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFixedTopChanged(buttonView, isChecked));
        // When user folders are supported, the whole pin-top row is hidden, but the switch is
        // still wired.
        if (AppConfigManager.getInstance().supportUserFolder()) {
            findViewById(R.id.layout_session_stick).setVisibility(View.GONE);
        }
        capacityText=(TextView)findViewById(R.id.single_cap_tv);
        capacityText.setSelected(true);
        miyunCapText=(TextView) findViewById(R.id.miyun_cap_tv);
        findViewById(R.id.single_cap_layout).setOnClickListener(v -> openCloudDriver(v));
        ((TextView)findViewById(R.id.visible_day)).setText(getChatLongTimeText());
        // The retention row is hidden when the retention text contains the group_speak_no string;
        // its text is still set above.
        View visibleView = findViewById(R.id.single_visible_layout);
        if(getChatLongTimeText().contains(ResourceUtils.getString(context, R.string.group_speak_no))){
            visibleView.setVisibility(View.GONE);
        }
        visibleView.setOnClickListener(v -> showHelpDialog(v));
        findViewById(R.id.translate_lan_setting).setOnClickListener(v -> startActivity(new Intent(this, LanguageManagerActivity.class)));
    }
    private String getChatLongTimeText(){
        return AppConfigManager.getInstance().getChatLongTime(false,false,null);
    }
    /**
     * Updates the in-memory flag and also stores it under the key simple_fixed_top_chat, so both
     * places hold the same value.
     */
    private static void onFixedTopChanged(CompoundButton buttonView, boolean isChecked) {
        AppConfigManager.getInstance().setFixedTopChat(isChecked);
        AppConfigManager.getInstance().updateSimpleData("simple_fixed_top_chat",Boolean.toString(isChecked));
    }

    /**
     * Opens the cloud drive for the current user's JID, passing 0L and false. If the user or the
     * JID is null, it only logs a warning.
     */
    private void openCloudDriver(View v) {
        User me = UserManager.getInstance().getUserMe();
        if(me!=null&&me.getJID()!=null) {
            GardeRexUtils.startCloudDriverActivity(getIBaseActivity(), "single_ak_cloud_manage",me.getJID(), 0L,false);
        }else{
            Log.w("ChatSettingActivity","me or jid is null:"+me);
        }
    }

    private void showHelpDialog(View v) {
        if(tipDialog==null){
            tipDialog=new AKeyDialog(this);
            tipDialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), new TipDialogClickListener(this));
            tipDialog.setTip(ResourceUtils.getString(context, R.string.chat_set_5));
        }
        tipDialog.show();
    }

    /**
     * A static nested class that holds the activity explicitly, so the dismissal goes through the
     * shared tipDialog field.
     */
    private static class TipDialogClickListener implements View.OnClickListener{
        ChatSettingActivity chatSettingActivity;
        TipDialogClickListener(ChatSettingActivity chatSettingActivity){
            this.chatSettingActivity = chatSettingActivity;
        }
        @Override
        public void onClick(View v) {
                chatSettingActivity.tipDialog.dismiss();
        }
    }

    /**
     * Runs on the io scheduler: it asks the sync layer for the current user's capacity, emits that
     * one entry and completes.
     */
    private static void queryCapacity(ObservableEmitter<Map.Entry<Long,Long>> emitter){
        Map.Entry<Long, Long> e = SyncManager.getSingleton().queryAkeyCloudCapacity(UserManager.getInstance().getUserMe().getName());
        emitter.onNext(e);
        emitter.onComplete();
    }

    /**
     * The entry key is the used amount and the value is the maximum; when both are negative the
     * text reads no limit. Otherwise each number is formatted and joined as used/max through the
     * %1$s/%2$s pattern.
     */
    private void showCapacity(Map.Entry<Long,Long> e){
        Log.i("ChatSettingActivity","curr capacity:"+e+" max cap:"+e.getValue());
        if(e.getKey()<0&&e.getValue()<0){
            capacityText.setText(ResourceUtils.getString(context,R.string.no_limit));
        }else{
            String currCap = CapacityFormatUtils.getShowCapacity(e.getKey());
            String maxCap = CapacityFormatUtils.getShowCapacity(e.getValue());
            capacityText.setText(String.format("%1$s/%2$s",currCap,maxCap));
        }
    }
    private void updateTitleStyle(){
        View titleView = findViewById(R.id.main_head);
        // Security mode picks the sec colour and selector for both the header and the back button;
        // otherwise both get the unsec pair, so the two match.
        if(AKeyManager.isSecurity()){
            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backView.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to come before super.onCreate and setContentView, because a window feature cannot be
        // requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐去标题栏（应用程序的名字）
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_settings_activity);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queried on every resume rather than once in onCreate, so returning from the cloud drive
        // shows fresh usage.
        queryMiyunCapacity();
        updateTitleStyle();
    }

    public void queryMiyunCapacity(){
        capacityObserver=new RxObserver<Map.Entry<Long,Long>>() {
            @Override
            public void onNext(Map.Entry<Long,Long> value) {
                showCapacity(value);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        // The subscribe call starts the query. subscribeOn moves queryCapacity to an io thread,
        // and observeOn brings the entry back to the main thread, where showCapacity can touch
        // views.
        Observable.create((ObservableOnSubscribe<Map.Entry<Long, Long>>) emitter -> queryCapacity(emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(capacityObserver);
    }
}
