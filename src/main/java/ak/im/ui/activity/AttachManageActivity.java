/*
 * Attachment management screen. It reads the chat target from the intent and resolves a session id
 * for it, either from an existing session or a newly generated one, and passes these with the
 * directory id and flag as arguments to AttachFilesFragment. It registers with EventBus on each
 * resume if not already registered and unregisters on destroy. It closes itself when security is
 * lost, both through a delegate listener and by a check on every resume.
 */
package ak.im.ui.activity;

import ak.im.module.AKSessionBean;
import ak.im.sdk.manager.SessionManager;
import im.ui.view.ActivityView;
import im.ui.view.AttachFileManageAdapter;
import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;
import app.im.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.event.CipherDeleteEvent;
import event.ThumbLoadOverEvent;
import event.RefreshActionEvent;
import event.RemoveObjectEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts an AttachFilesFragment in content_layout and forwards bus events and the right-hand menu
 * click to it.
 */
@SuppressWarnings("deprecation")
public class AttachManageActivity extends SwipeBackActivity implements ActivityView {

    private TextView backText = null;
    private TextView selectOrCancelText = null;
    private String purpose;
    private String chatWith;
    private String sessionId;
    /**
     * Defaults to 0 when the intent has no directory_id.
     */
    private long directoryId;
    private AttachFilesFragment attachFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.attach_manage_activity);
            init();
            // The listener is registered only after init has succeeded; an exception earlier
            // finishes the activity instead.
            getIBaseActivity().registerSecurityChangedListener(() -> finishIfNotSecure());
        } catch (Exception e) {
            Log.w("AttachManageActivity", "AttachManageActivity onCreate");
            e.printStackTrace();
            this.finish();
        }
    }

    private void finishIfNotSecure() {
        finishWhenUnSe();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void init() {
        backText = (TextView) findViewById(R.id.tv_title_back);
        backText.setOnClickListener(view -> onBackClick(view));
        selectOrCancelText = (TextView) findViewById(R.id.select_or_cancel_tv);
        selectOrCancelText.setOnClickListener(view -> onSelectClick(view));
        // Intent data must be read first, because setupFragment copies these fields into the
        // fragment arguments.
        initIntentData();
        setupFragment();

    }

    private void initIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
            chatWith = intent.getStringExtra("with");
            if (TextUtils.isEmpty(chatWith)) {
                Log.w("AttachManageActivity", "with is null.");
                // An early return leaves directoryId at 0 and sessionId null; the fragment is
                // still created with those values.
                return;
            }
            directoryId = intent.getLongExtra("directory_id", 0);
            AKSessionBean akSessionBean = SessionManager.getInstance().getAKSession(chatWith);
            if (akSessionBean != null) {
                // An existing session supplies the id; when there is none, or its id is empty, a
                // new id is generated for chatWith.
                sessionId = akSessionBean.getSessionId();
            }
            if (TextUtils.isEmpty(sessionId)) {
                sessionId = SessionManager.getInstance().generateSessionID(chatWith);
            }
            Log.i("AttachManageActivity", "sessionId:" + sessionId);
        }

    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSelectClick(View view) {
        // attachFragment is assigned in setupFragment, which runs during onCreate before this
        // listener can fire.
        attachFragment.onClickRightMenu(view);
    }

    private void setupFragment() {
        Intent intent = getIntent();
        attachFragment = new AttachFilesFragment();
        Bundle extras = new Bundle();
        extras.putString("purpose", purpose);
        extras.putString("with", chatWith);
        extras.putString("session_id", sessionId);
        // The message type argument is always 4.
        extras.putInt("MsgType", 4);
        extras.putLong("directory_id", directoryId);
        // The flag extra defaults to 1.
        extras.putInt("flag", intent.getIntExtra("flag", 1));
        attachFragment.setArguments(extras);
        // commitAllowingStateLoss lets the replace go through even if the state has already been
        // saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, attachFragment).commitAllowingStateLoss();
    }

    @Override
    public void doChange(int oldPosition, int newPosition) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume.
        EventBusUtils.unregister(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshActionEvent event) {
        // A type mismatch is logged and the event is ignored.
        if (!AttachFilesFragment.class.toString().equals(event.getType())) {
            Log.i("AttachManageActivity", "refresh action not for me:" + event.getType());
            return;
        }
        // Only an "articleTitle" value updates the right-hand menu text, using the event's result.
        if ("articleTitle".equals(event.getValue())) {
            selectOrCancelText.setText(event.getResult());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Security is checked again on each return to the foreground, not only when the listener
        // fires.
        finishIfNotSecure();
        // The check prevents registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemoveObjectEvent event) {
        attachFragment.reMoveObject(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CipherDeleteEvent event) {
        attachFragment.refreshView4NewData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ThumbLoadOverEvent event) {
        attachFragment.handleThumbLoadOverEvent(event);
    }

    public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int position) {
        return attachFragment.getViewHolderByPos(position);
    }

}
