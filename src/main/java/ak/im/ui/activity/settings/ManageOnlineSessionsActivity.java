/*
 * Shows this device's own session in a fixed header and lists the other online desktop sessions,
 * which the user can delete one at a time by long press or all at once. Queries and deletes call
 * DesktopSessionManager on an io thread and deliver results on the main thread to observers kept
 * in fields. Both operations share the loading flag, so only one request runs at a time; a second
 * call made while one runs is logged and dropped. A successful delete, or any DesktopSessionEvent
 * posted on the bus, triggers a fresh query that refills the sessions list behind the adapter.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import ak.im.module.OnlineSession;
import ak.im.module.OnlineSessionInfo;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.DesktopSessionManager;
import ak.im.ui.activity.SwipeBackActivity;
import im.ui.view.OnlineSessionAdapter;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import ak.view.AKeyDialog;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import event.DesktopSessionEvent;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.jakewharton.rxbinding2.widget.RxAdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxObserver;

/**
 * 在线会话管理界面
 */
public class ManageOnlineSessionsActivity extends SwipeBackActivity
{
	private TextView titleBackView = null;
	private LinearLayout currentSessionLayout = null;
	private ImageView sessionIconView = null;
	private TextView appVersionView = null;
	private TextView platformView = null;
	private TextView lastTimeView = null;
	private TextView ipView = null;
	private TextView deleteAllButton = null;
	private ListView sessionListView = null;
	/**
	 * The same list object is handed to the adapter in init. Later code only clears and refills it
	 * and never reassigns it.
	 */
	private List<OnlineSession> sessions = new ArrayList<OnlineSession>();
	private OnlineSessionAdapter adapter;
	private long totalCount;
	/**
	 * Holds the current query subscription, so that a newer query or onDestroy can dispose it
	 * before its callbacks touch the views.
	 */
	private RxObserver<OnlineSessionInfo> queryObserver;
	private RxObserver<String> deleteObserver;
	/**
	 * 是否正在加载中
	 */
	private boolean loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The no-title feature must be requested before any content is set, so this call comes
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_sessions_activity);
		init();
		// This first load runs before EventBus registration. An event received while it is still
		// running is dropped by the loading check.
		queryOnlineDesktopSessions();
		EventBusUtils.register(this);
	}


	protected void onDestroy()
	{
		super.onDestroy();
		// Disposing stops pending callbacks from updating the adapter or showing toasts after the
		// activity is gone.
		if (queryObserver != null && !queryObserver.isDisposed())
			queryObserver.dispose();
		if (deleteObserver != null && !deleteObserver.isDisposed())
			deleteObserver.dispose();
		EventBusUtils.unregister(this);
	}


	/**
	 * Any desktop session change posted on the bus reloads the list on the main thread. If a
	 * request is already running, the reload is skipped.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(DesktopSessionEvent event)
	{
		queryOnlineDesktopSessions();
	}

	protected void onPause()
	{
		super.onPause();
	}
	
	protected void onResume()
	{
		super.onResume();
		// This runs on every resume, so the header follows the current AKeyManager security mode
		// after the user returns from elsewhere.
		updateTitleStyle();
	}

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    private void init()
    {
        this.titleBackView = (TextView) this.findViewById(R.id.tv_title_back);
        this.titleBackView.setOnClickListener(this::onBackClicked);
        this.currentSessionLayout = (LinearLayout) this.findViewById(R.id.current_session);
        this.sessionIconView = (ImageView) this.currentSessionLayout.findViewById(R.id.session_icon_img);
        this.sessionIconView.setImageResource(R.drawable.session_icon_app);
        this.appVersionView = (TextView) this.currentSessionLayout.findViewById(R.id.session_appversion);
        this.platformView = (TextView) this.currentSessionLayout.findViewById(R.id.session_platform);
        this.lastTimeView = (TextView) this.currentSessionLayout.findViewById(R.id.session_last_time);
        this.ipView = (TextView) this.currentSessionLayout.findViewById(R.id.session_ip);
        this.deleteAllButton = (TextView) this.findViewById(R.id.del_all_desktop_session);
        // throttleFirst passes only the first click in each 500 ms window, so a double tap cannot
        // start two delete-all requests.
        RxView.clicks(deleteAllButton).throttleFirst(500, TimeUnit.MILLISECONDS)
		.subscribe(this::onDeleteAllClicked);
        this.sessionListView = (ListView) findViewById(R.id.desktop_session_listview);
        this.adapter = new OnlineSessionAdapter(this.context, sessions);
        this.sessionListView.setAdapter(adapter);
		RxAdapterView.itemLongClicks(sessionListView).throttleFirst(500, TimeUnit.MILLISECONDS)
				.subscribe(this::onSessionLongClicked);
        User userMe = UserManager.getInstance().getUserMe();
        String forkCompany = null;
        String appVersion = null;
        if (userMe != null) {
            appVersion = userMe.getAppVer();
            forkCompany = userMe.getmPlatform();
        }
        // The header describes this device: the app version from the local user, brand and device
        // from Build, and the Android release shown in the ip view. The last-time row and the
        // bottom divider are hidden.
        this.appVersionView.setText("V"+appVersion);
        this.platformView.setText(Build.BRAND+"."+Build.DEVICE);
        this.ipView.setText("Android "+Build.VERSION.RELEASE);
        this.lastTimeView.setVisibility(View.GONE);
        this.findViewById(R.id.line_bottom).setVisibility(View.GONE);
    }

    private void onDeleteAllClicked(Object o)
	{
		// Delete-all is sent as a delete with a null session id. It is sent only when the list
		// shows at least one session.
		if(adapter.getCount()>0)
			deleteDesktopSessions(null);
	}

	private void onSessionLongClicked(Integer index)
	{
		showDeleteDialog(index);
	}

	private static void emitQuerySessions(ObservableEmitter<OnlineSessionInfo> emitter)
	{
		// This is a blocking call that runs on the io thread chosen by subscribeOn. An exception
		// thrown here reaches the observer's onError through Observable.create.
		OnlineSessionInfo onlineDesktopSessions = DesktopSessionManager.getInstance().queryOnlineDesktopSessions();
		emitter.onNext(onlineDesktopSessions);
		emitter.onComplete();
	}

	/**
	 * index is the long-pressed list position. It is resolved against sessions only when the user
	 * confirms.
	 */
	private void showDeleteDialog(final Integer index)
    {
        AKeyDialog AKeyDialog = new AKeyDialog(context);
        AKeyDialog.setTip(ResourceUtils.getString(context, R.string.whether_delete_desktop_session));
        AKeyDialog.setPositiveButton(ResourceUtils.getString(context, R.string.confirm), v -> onDeleteConfirmed(index, AKeyDialog, v));
		AKeyDialog.setNegativeButton(ResourceUtils.getString(context, R.string.cancel), v -> onDeleteCancelled(AKeyDialog, v));
        AKeyDialog.setCanceledOnTouchOutside(true); AKeyDialog.show();
    }

	private void onDeleteConfirmed(Integer index, AKeyDialog dialog, View v)
	{
		// The session is looked up at confirm time, so the id sent belongs to whatever now sits at
		// this position in the list.
		OnlineSession session = sessions.get(index);
		deleteDesktopSessions(session.getSessionid());
		dialog.dismiss();
	}

	private static void onDeleteCancelled(AKeyDialog AKeyDialog, View v)
	{
		AKeyDialog.dismiss();
	}


	/**
	 * 返回
	 * @param v view
	 */
	private void onBackClicked(View v){
		finish();
	}
    
    private void updateTitleStyle()
    {
        View titleLayout = findViewById(R.id.main_head);
        
        // Secure mode uses the sec title colour and selector; otherwise the unsec pair is used.
        if(AKeyManager.isSecurity())
        {
            titleLayout.setBackgroundColor(getResources().getColor(
                    R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        }
        else
        {
            titleLayout.setBackgroundColor(getResources().getColor(
                    R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
    
    /**
	 * 删除session
	 */
	public void deleteDesktopSessions(final String sessionId) {
		// This shares the loading guard with queryOnlineDesktopSessions. While any request runs,
		// the delete is ignored, not queued.
		if (loading){
			Log.w("ManageOnlineSessionsActivity","is loading.");
			return;
		}
		loading = true;
		// Any earlier delete subscription is cut here, so its callbacks can no longer fire.
		if (deleteObserver != null)
			deleteObserver.dispose();
		deleteObserver = new RxObserver<String>() {

			@Override
			public void onComplete() {
				Log.i("ManageOnlineSessionsActivity","onCompleted");
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				// Clearing loading on failure lets the user try again.
				loading = false;
				Toast.makeText(context, ResourceUtils.getString(context, R.string.deletion_failed), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNext(String s) {
				Log.i("ManageOnlineSessionsActivity","onNext");
				// loading must be cleared before the follow-up query, or that query would be
				// rejected by its own loading check.
				loading = false;
				// Only the exact string "success" counts as a deletion. Any other reply, including
				// null, shows the failure toast.
				if ("success".equals(s)) {
					Toast.makeText(context, ResourceUtils.getString(context, R.string.deletion_successfully), Toast.LENGTH_SHORT).show();
					queryOnlineDesktopSessions();
				} else {
					Toast.makeText(context, ResourceUtils.getString(context, R.string.deletion_failed), Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The work runs on Schedulers.io and the callbacks on the main thread, where the toasts
		// and the adapter updates must run.
		Observable.create((ObservableEmitter<String> emitter) -> emitDeleteSessions(sessionId, emitter))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(deleteObserver);
	}

	private static void emitDeleteSessions(String sessionId, ObservableEmitter<String> emitter)
	{
		String str = DesktopSessionManager.getInstance().deleteDesktopSessions(sessionId);
		emitter.onNext(str);
		emitter.onComplete();
	}


	public void queryOnlineDesktopSessions(){
		if (loading){
			Log.w("ManageOnlineSessionsActivity","is loading.");
			return;
		}
		loading = true;
		if (queryObserver != null)
			queryObserver.dispose();
		queryObserver = new RxObserver<OnlineSessionInfo>() {

			@Override
			public void onComplete() {
				Log.i("ManageOnlineSessionsActivity","onCompleted");
				// onNext, onComplete and onError all clear loading, so every way this stream can
				// end releases the guard.
				loading = false;
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				loading = false;
			}

			@Override
			public void onNext(OnlineSessionInfo info) {
				Log.i("ManageOnlineSessionsActivity","onNext");
				loading = false;
				// A null result leaves the current list unchanged.
				if (info == null){
					Log.w("ManageOnlineSessionsActivity","query info is null");
					return;
				}
				totalCount = info.getmTotalCount();
				List<OnlineSession> list = info.getmOnlineSessions();
				// Example: totalCount 3 with three entries refills the list, while totalCount 0 or
				// an empty list leaves it empty. The adapter is notified in either case.
				sessions.clear();
				if (totalCount == 0 || list.size() == 0){
					adapter.notifyDataSetChanged();
				} else {
					sessions.addAll(list);
					adapter.notifyDataSetChanged();
				}
			}
		};

		Observable.create((ObservableEmitter<OnlineSessionInfo> emitter) -> emitQuerySessions(emitter))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(queryObserver);
	}

}
