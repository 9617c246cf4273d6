/*
 * Shows a grid of the chat image URIs passed in the "imageuri" intent extra and lets the user pick
 * one. Picking a cell posts an ImagePositionEvent with its grid position and closes the screen.
 * While the screen is open, an ImageListEvent on EventBus can replace the list. register() and
 * unregister(), called from onCreate and onDestroy, pair the EventBus subscription with an
 * optional broadcast receiver. That receiver closes the screen when the unstable chat reports
 * "callstate_destroy".
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UnstableChatManager;
import im.ui.view.ChatImageAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import app.event.ImageListEvent;
import app.event.ImagePositionEvent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @class desc  展示多个图片列表
 */

public class ChatImageGridViewActivity extends SwipeBackActivity {
    /**
     * The adapter and images must point at the same list; the event handler replaces both
     * together.
     */
    private ChatImageAdapter adapter;
    private GridView gridView;
    private TextView titleView;
    private List images = new ArrayList<>();
    private boolean receiverRegistered = false;

    // 接收疑密广播
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();

            // Only ACTION_UNSTABLE_CHAT_STATE is acted on; a broadcast without call info is
            // ignored, and any state other than "callstate_destroy" leaves the screen open.
            if (BroadcastActions.ACTION_UNSTABLE_CHAT_STATE.equals(actionName)) {
                UnStableCallInfo callInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);

                if (callInfo == null) {
                    return;
                }

                if (callInfo.getState().equals("callstate_destroy")) {
                    finish();
                }
            }
        }
    };
    
    private void setupGridView() {
        // The list from the launching intent replaces the empty list created with the field, and
        // the adapter is built over it with the grid_chat_image item layout.
        images = getIntent().getStringArrayListExtra("imageuri");
        adapter = new ChatImageAdapter(context, images, R.layout.grid_chat_image);
        gridView.setAdapter(adapter);
        //添加消息事件
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped cell is dimmed to half opacity as feedback just before the screen
            // finishes.
            view.setAlpha(0.5f);
            EventBus.getDefault().post(new ImagePositionEvent(position));
            finish();
        });
    }

    private void onBackClick(View v) {
        finish();
    }


    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView adds content, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 如果app不是debug方式启动，并且不允许截屏，则新增禁止截屏的flag
        if (!AKApplication.isAppDebug() && !AppConfigManager.getInstance().supportScreenshot()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatimagegridview);
        titleView = (TextView) findViewById(R.id.tv_title_back);
        gridView = (GridView) findViewById(R.id.image_grid_view_chatimage);
        titleView.setOnClickListener(v -> onBackClick(v));
        setupGridView();
        // register runs only after setupGridView, because the ImageListEvent handler calls
        // adapter.setmDatas and needs the adapter to exist.
        register();
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, so the EventBus subscription and any registered receiver are
        // released with the activity.
        unregister();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public  void onEventMainThread(ImageListEvent event) {
        // A null list in the event leaves the current grid unchanged; otherwise the new list
        // replaces the old one and the grid redraws.
        if (event.getmListDatas() != null) {
            images = event.getmListDatas();
            adapter.setmDatas(images);
            adapter.notifyDataSetChanged();
        }

    }
    /**
     * 获取并注册广播
     */
    public void register() {
        EventBusUtils.register(this);
        // EventBus is always registered, but the receiver only when an unstable chat ID exists.
        // unregister() checks whether the receiver was actually registered here.
        if (UnstableChatManager.getIntance().getmActiveUnstableChatID() == null)
            return;

        // The receiver is added through GardeRexUtils.registerNewReceiver but removed with the
        // activity's own unregisterReceiver in unregister().
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_UNSTABLE_CHAT_STATE);
        GardeRexUtils.registerNewReceiver(this, imageReceiver, intentFilter);
        // The flag lets unregister skip unregisterReceiver when nothing was registered; calling it
        // for a receiver that was never registered throws IllegalArgumentException.
        receiverRegistered = true;
    }

    public void unregister() {
        EventBusUtils.unregister(this);
        // This mirrors register(): the receiver is unregistered only if register() registered it.
        if (!receiverRegistered)
            return;

        // The flag is cleared first, so a second unregister call returns before touching the
        // receiver.
        receiverRegistered = false;
        unregisterReceiver(imageReceiver);
    }
}
