/*
 * Lets the user edit their organization, department and duty, either during signup or when
 * changing their own profile, as chosen by the "purpose" intent extra. The organization is picked
 * on OrganizationSelectActivity. That screen posts an OrganizationEvent of type TYPE_ORG_SELECTED,
 * and onEventMainThread uses it to set orgId and the shown name. Confirm first validates the two
 * text fields. It then either stores the values in the "simple_data" preferences or sends them to
 * the server through UserManager, with UpdateOrgInfoObserver handling the reply. Both paths end in
 * notifyOrgResult, which posts a TYPE_ORG_EDITED event and closes the screen.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import app.im.BroadcastActions;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import event.OrganizationEvent;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import listener.SoftKeyboardListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxObserver;

public class OrganizationEditActivity extends SwipeBackActivity {
    private  TextView titleBackView =null;
    private  Button confirmButton = null;
    private TextView orgTextView = null;//organization txt
    private EditText departmentEditText =null;//department txt
    private EditText dutyEditText = null;//duty txt
    private TextView orgHintView;
    /**
     * Id of the chosen organization as a string. In set_department mode it starts as the user's
     * department number, and every TYPE_ORG_SELECTED event replaces it; on confirm in that mode it
     * must parse as a long.
     */
    private String orgId;//org id
    private String orgName;
    private String groupName;
    private SharedPreferences prefs;
    /**
     * Launch purpose read from the intent: "select_department_for_signup" or "set_department".
     * With any other value, confirm only validates the input and then does nothing more.
     */
    private String purpose;
    /**
     * Hint shown near the inputs. It is hidden by any touch on, or text change in, the department
     * or duty field, and when the soft keyboard closes.
     */
    TextView jctHintView;//jct txt hint
    int touchMode = 0;//0:default mode, 1:in department input mode other mode-duty input mode

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_edit_layout);
        init();
    }

    /**
     * Records department input mode and hides the hint. Returning false leaves the touch
     * unconsumed, so the EditText still gets its normal touch handling.
     */
    private boolean onDepartmentTouch(View view, MotionEvent motionEvent){
        touchMode = 1;
        hideJctHint();//隐藏提示
        return false;//还需要继续传递
    }

    /**
     * Same as onDepartmentTouch, but marks duty input mode (2).
     */
    private boolean onDutyTouch(View view, MotionEvent motionEvent){
        touchMode = 2;
        hideJctHint();
        return false;
    }

    /**
     * Opens the organization picker without asking for a result; the choice comes back as an
     * EventBus event handled by onEventMainThread.
     */
    private void onOrgClick(View view){
        startActivity(new Intent(OrganizationEditActivity.this,OrganizationSelectActivity.class));
    }

    private void onCancelClick(View view){
        setResult(Activity.RESULT_CANCELED,new Intent());
        finish();
    }

    /**
     * Both text fields are trimmed and may be empty; only a length above 48 is rejected. For
     * example, a 50-character department shows the size toast formatted with 50 and leaves the
     * screen open.
     */
    private void onConfirmClick(Object o){
        final String orgText = orgTextView.getText().toString();
        final String groupText = departmentEditText.getText().toString().trim();
        final String dutyText = dutyEditText.getText().toString().trim();
        if(!TextUtils.isEmpty(groupText)&&groupText.length()>48){
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.org_txt_size_nothing), groupText.length()));
            return;
        }
        if(!TextUtils.isEmpty(dutyText)&&dutyText.length()>48){
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.duty_txt_size_nothing), dutyText.length()));
            return;
        }
        // Signup mode keeps the values locally for the signup flow and does not contact the
        // server; the duty text is only passed on in the event.
        if ("select_department_for_signup".equals(purpose)){
            prefs.edit().putString("simple_data_app_org_key", orgText).apply();
            prefs.edit().putString("simple_data_app_org_id_key", orgId).apply();
            prefs.edit().putString("simple_data_department_key", groupText).apply();
            notifyOrgResult(orgText,groupText,dutyText);
        }else if("set_department".equals(purpose)){
            //更新用户信息
            if(StringUtils.isEmptyString(orgId)){
                setResult(Activity.RESULT_CANCELED,new Intent());
                finish();
                return;
            }
            Map<Integer,Object> infoMap = new HashMap<>();
            // parseLong throws NumberFormatException if orgId is not a decimal number; for
            // example, "1024" becomes 1024L.
            long orgId2 = Long.parseLong(orgId);
            // The id, department and duty go under keys 20, 21 and 22 of the public-info update
            // map.
            infoMap.put(20,orgId2);
            infoMap.put(21, groupText);
            infoMap.put(22, dutyText);
            //显示对话框
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.updating_org_info));
            // The update runs on the IO scheduler and the reply arrives on the main thread. The
            // observer keeps the texts, so the success path reports exactly what was sent. The
            // progress dialog shown just before is dismissed by the observer on completion or
            // error, or by onDestroy.
            UserManager.getInstance().updateUserPublicInfoWithRX(infoMap).subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).subscribe(new UpdateOrgInfoObserver(this,orgText,groupText,dutyText));
        }
    }

    private void hideJctHint(){
        jctHintView.setVisibility(View.GONE);
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
     * the foreground; a title theme change repaints the header at once.
     */
    private BroadcastReceiver orgChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BroadcastActions.TITLE_THEME_CHANGED.equals(action)){
                applyTitleTheme();
            }
        }
    };

    /**
     * Picks the secure or normal title colors based on AKeyManager.isSecurity(). It needs
     * titleBackView, which init sets from onCreate before onResume first runs.
     */
    private void applyTitleTheme() {
        View titlelayout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titlelayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titlelayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Binds the views, reads the purpose, wires the listeners and prefills the fields. The purpose
     * must be read before the prefill branch below, which depends on it.
     */
    protected void init() {
        titleBackView =(TextView)findViewById(R.id.tv_title_back);
        orgTextView = (TextView)findViewById(R.id.select_organization_txt);
        orgHintView = (TextView)findViewById(R.id.tv_select_organization_hint);
        prefs = getSharedPreferences("simple_data", Context.MODE_PRIVATE);

        //获取启动目的数据
        Intent intent = getIntent();
        if(intent!=null) {
            purpose = intent.getStringExtra("purpose");
        }
        //注册软键盘监听
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardClose() {//关闭
                jctHintView.setVisibility(View.GONE);
            }

            @Override
            public void softKeyboardOpen() {

            }
        });
        jctHintView = (TextView)findViewById(R.id.tv_jct_hint);

        departmentEditText = (EditText)findViewById(R.id.department_txt);
        departmentEditText.setOnTouchListener((v, event) -> onDepartmentTouch(v, event));
        //添加TextWatcher, 一旦文字改变， 就隐藏提示框
        departmentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideJctHint();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hideJctHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
                hideJctHint();
            }
        });

        dutyEditText = (EditText)findViewById(R.id.duty_txt);
        dutyEditText.setOnTouchListener((v, event) -> onDutyTouch(v, event));
        //添加TextWatcher, 一旦文字改变， 就隐藏提示框
        dutyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hideJctHint();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hideJctHint();
            }

            @Override
            public void afterTextChanged(Editable s) {
                hideJctHint();
            }
        });

        // In set_department mode the fields start from the current user. orgId is the user's
        // department number as text (for example, 305 becomes "305"), and the department input
        // gets the user's group with the cursor placed at its end.
        if(!TextUtils.isEmpty(purpose)&&"set_department".equals(purpose)){
            User user = UserManager.getInstance().getUserMe();
            if(user!=null){
                String orgName1 = user.getDetailOrgName();
                String group = user.getmGroup();
                String orgId1 = ""+user.getmDepartment();
                orgId = orgId1;
                orgName = orgName1;
                groupName = group;
                orgTextView.setText(orgName1);
                if(!TextUtils.isEmpty(group)){
                    departmentEditText.setText(group);
                    departmentEditText.setSelection(group.length());
                }
            }
        }else if(!TextUtils.isEmpty(orgName)){
            orgTextView.setText(orgName);
        }
        User currentUser = UserManager.getInstance().getUserMe();
        // Duty is prefilled from the current user in every mode; with no user it is set to null,
        // which a TextView shows as empty.
        String dutyStr = currentUser != null ? currentUser.getDuty() : null;
        dutyEditText.setText(dutyStr);
        orgTextView.setOnClickListener((v) -> onOrgClick(v));
        if(!TextUtils.isEmpty(groupName)){
            departmentEditText.setText(groupName);
            departmentEditText.setSelection(groupName.length());
        }
        confirmButton = (Button)findViewById(R.id.input_cfm_btn);
        titleBackView.setOnClickListener((v) -> onCancelClick(v));
        // throttleFirst lets one tap through and drops further taps for the next second, so a
        // quick double tap cannot send two updates.
        RxView.clicks(confirmButton)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe((o) -> onConfirmClick(o));
        // Needed for onEventMainThread to receive the picker's result; it is unregistered in
        // onDestroy.
        EventBus.getDefault().register(this);

        // When organizations are not hidden, the row stays visible only if the server returns a
        // non-empty organization list. On error it stays visible and the error is only printed.
        if (OrgDepartmentManger.hideOrg()) {
            orgTextView.setVisibility(View.GONE);
            orgHintView.setVisibility(View.GONE);
        } else {
            orgTextView.setVisibility(View.VISIBLE);
            orgHintView.setVisibility(View.VISIBLE);
            EnterpriseManager.getInstance().queryOrganizationFromServer().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }

                @Override
                public void onNext(Object o) {
                    // The untyped item is cast to a list of OrganizationBean and handled by the
                    // typed overload below.
                    onNext((ArrayList<OrganizationBean>) o);
                }

                public void onNext(ArrayList<OrganizationBean> value) {
                    if (null != value && value.size() > 0) {
                        orgTextView.setVisibility(View.VISIBLE);
                        orgHintView.setVisibility(View.VISIBLE);
                    } else {
                        orgTextView.setVisibility(View.GONE);
                        orgHintView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Package-private so UpdateOrgInfoObserver can call it on success. The event carries the
     * organization name in mDepartment, the current orgId in mId and the department text in
     * mGroup, with the duty alongside. The screen then finishes without setting a result.
     */
    final void notifyOrgResult(String orgName,String department,String duty){
        OrganizationBean bean = new OrganizationBean();
        bean.mDepartment = orgName;
        bean.mId = orgId;
        bean.mGroup = department;
        OrganizationEvent event = new OrganizationEvent(bean,duty);
        event.type = OrganizationEvent.TYPE_ORG_EDITED;
        EventBusUtils.sendEvent(event);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back reports a cancelled result, as the title back button does.
        setResult(Activity.RESULT_CANCELED,new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Dismisses the progress dialog in case the update reply has not arrived before the screen
        // is destroyed.
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceiver(orgChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter ift = new IntentFilter();
        ift.addAction(BroadcastActions.TITLE_THEME_CHANGED);
        // Re-applies the theme on each resume, since theme changes broadcast while the screen was
        // paused are not received.
        GardeRexUtils.registerNewReceiver(this, orgChangeReceiver, ift);
        applyTitleTheme();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OrganizationEvent event){
        OrganizationBean org = event.org;
        if(org==null){
            Log.w("OrganizationEditActivity","illegal org bean");
            return;
        }
        // OrganizationEvents of other types, such as TYPE_ORG_EDITED as sent by notifyOrgResult,
        // are ignored, so only the picker's selection is applied.
        if(event.type!=OrganizationEvent.TYPE_ORG_SELECTED){//不是该响应的请求事件
            Log.w("OrganizationEditActivity","not my event");
            return;
        }
        // Only the id and the shown name change; the department and duty inputs keep whatever the
        // user typed.
        orgId  =org.mId;
        orgTextView.setText(org.getDetailOrgName());
    }
}
