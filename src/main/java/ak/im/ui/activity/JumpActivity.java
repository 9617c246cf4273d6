/*
 * Receives outside intents and routes them into the app. onCreate checks, in order, for a nested
 * intent carried in an extra, for an "openreport" link whose encrypted fields are saved as
 * OpenReportData, and for a shared text or file stream. Shared files are resolved to a path and
 * prepared on an IO thread before launchMainActivity runs. If the user is logged in,
 * launchMainActivity handles the intent in place; otherwise it hands the whole intent to
 * MainActivity under "enter_main_activity_purpose_key" so it is processed after login.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.OpenReportData;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.alibaba.fastjson.JSON;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import rx.RxObserver;

import crypto.AesUtils;

public class JumpActivity extends OldActivity{
	/**
	 * The incoming intent. It is replaced by the nested intent when that intent must go through
	 * login, and it receives the shared file path before being passed on.
	 */
	Intent intent;
	/**
	 * Set in onCreate once a complete report link is saved; it tells launchMainActivity to run the
	 * report check instead of handling the intent.
	 */
	boolean openReportHandled;
	/**
	 * The shared path is put on the original intent rather than mainIntent, so it travels inside
	 * the nested extra or reaches handleOutsideIntent.
	 */
	private void launchMainActivity(String sharedFile, boolean openReport) {
		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (!TextUtils.isEmpty(sharedFile)) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(sharedFile));
     		Log.i("JumpActivity", "check got path-final:" + sharedFile);
		}
		Log.i("JumpActivity", "action is " + intent.getAction());
		// Handling in place needs both a login and isLoginByFeedBack; otherwise MainActivity takes
		// the intent.
		if (AKApplication.isAppHadLogin() && AppConfigManager.getInstance().isLoginByFeedBack()) {
			//已经登录且没有注销，直接处理消息
				if (openReport) {
					GardeRexUtils.checkReportAfterLogin(getIBaseActivity(), true);
				}else {
					GardeRexUtils.handleOutsideIntent(intent, this);
				}
			}else {
				//没登陆或者注销了，就把intent放到main中去
				mainIntent.putExtra("enter_main_activity_purpose_key", intent);
				startActivity(mainIntent);
				finish();
				overridePendingTransition(0, 0);
			}
	}

	/**
	 * Accepts a nested intent only if it resolves to an activity in this app's own package. It
	 * then pins that component explicitly and clears every URI-grant flag, so sending it cannot
	 * target another app or pass on URI permissions. Otherwise it returns null.
	 */
	private Intent resolveInternalIntent(Intent nested) {
		if (nested == null) {
			return null;
		}
		ComponentName target = nested.resolveActivity(getPackageManager());
		if (target == null || !getPackageName().equals(target.getPackageName())) {
			Log.w("JumpActivity", "ignore internal intent for other package");
			return null;
		}
		nested.setComponent(target);
		nested.setFlags(nested.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
		return nested;
	}

	/**
	 * Runs on the IO scheduler. HEIC and HEIF images are first converted with ImageUtil, and a
	 * failure is only logged. It then waits for the XMPP connection while logged in, up to 10
	 * checks one second apart, and returns the same path.
	 */
	private static String prepareSharedFile(String type, String fileName) throws InterruptedException {
		if(!TextUtils.isEmpty(type) && type.startsWith("image/") && (fileName.toLowerCase().endsWith(".heic") || fileName.toLowerCase().endsWith(".heif")) ){
			//处理heic文件
			try{
     			Log.i("JumpActivity", "deal heic file:" + fileName);
				ImageUtil.changeImageToJpg(fileName);
			}catch (Exception e){
     			Log.i("JumpActivity", "deal heic file failed:" + e.getMessage());
			}
		}
		int i = 0;
		while(! XMPPConnectionManager.Companion.getInstance().isEffective() &&
				i < 10 && AKApplication.isAppHadLogin()) {
			i++;
			Thread.sleep(1000);
		}
		return fileName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
     	Log.i("JumpActivity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		intent = getIntent();
		openReportHandled = false;
		//处理internal intent
		Intent internalIntent = resolveInternalIntent(intent.getParcelableExtra("anVtcF9pbnRlbnQ="));
		if (internalIntent != null) {
			try {
				// finish is called first so this screen goes away while the nested intent is sent.
				if (AKApplication.isAppHadLogin()) {//如果进入此处说明已经登录，直接在这里处理内部intent，然后finish
					finish();
					try {
						//step 1，检查如果现在有相应的activity处于开启状态，就先把它finish
						String type = internalIntent.getStringExtra("message.prop.chattype");
						String with = "";
						if ("group".equals(type)) {
							with = internalIntent.getStringExtra("aim_group");
						}else if ("feedback".equals(type) || "single".equals(type)) {
							with = internalIntent.getStringExtra("aim_user");
						} else {
							with = "";
						}
						// An open chat with the same group or user is finished so the nested
						// intent opens a fresh one; the loop stops at the first match.
						if (!TextUtils.isEmpty(with))
							for (WeakReference<Activity> wr : AKApplication.getActivityList()) {
								Activity activity = wr.get();
								if (activity instanceof BaseChatActivity) {
									BaseChatActivity bca = (BaseChatActivity) activity;
     									Log.debug("JumpActivity", "lwx with is " + with + ",activity with " + bca.getWith());
									if (with.equals(bca.getWith())) {
										bca.finish();
										break;
									}
								}
							}
						//step 2，处理该intent
						PendingIntent ni =
								PendingIntent.getActivity(
 										this,
										0,
										internalIntent,
										Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT:PendingIntent.FLAG_UPDATE_CURRENT);
						// 触发PendingIntent对象
						ni.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}else {
					//如果未登录，那就直接将该内部intent加入intent中，然后走登录流程
					intent = internalIntent;
					launchMainActivity(null, openReportHandled);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
     		Log.w("JumpActivity", "handle internal intent");
			// Returning here skips report and share handling for nested intents.
			return;
		}
		Uri reportUri = intent.getData();//获取打开用户报告情况的URI
		if (reportUri != null) {
			String operation = reportUri.getQueryParameter("type");
			if (!TextUtils.isEmpty(operation) && "openreport".equals(operation)) {
				String phoneNumber = reportUri.getQueryParameter("phoneNum");
				String serverNum = reportUri.getQueryParameter("serverId");
				String clientCountResource = reportUri.getQueryParameter("ccc");
				try {
					// Both fields are AES-GCM decrypted with the configured key and nonce and
					// "AKeyReport" as associated data. If decryption throws, the values not yet
					// decrypted stay raw and are checked as they are.
					serverNum = AesUtils.decryptGcm(serverNum, AKCAppConfiguration.INSTANCE.ReportGCMKey(), AKCAppConfiguration.INSTANCE.ReportGCMNonce(), "AKeyReport");
					phoneNumber = AesUtils.decryptGcm(phoneNumber, AKCAppConfiguration.INSTANCE.ReportGCMKey(), AKCAppConfiguration.INSTANCE.ReportGCMNonce(), "AKeyReport");
				} catch (Exception e) {
					e.printStackTrace();
				}
				String host = reportUri.getQueryParameter("url");
				// Data is saved only when all four values are present; the server id is
				// lower-cased and trimmed, and the current time from DateUtils is recorded.
				if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(serverNum) && !TextUtils.isEmpty(clientCountResource)
						&& !TextUtils.isEmpty(host)) {
					OpenReportData data = new OpenReportData(serverNum.toLowerCase().trim(), phoneNumber, clientCountResource, host,
							DateUtils.getRightTime(), false, 0);
					AppConfigManager.getInstance().setOpenReportData(data, true);
     					Log.debug("JumpActivity", "OpenReportData:" + JSON.toJSONString(data));
					openReportHandled = true;
				}
			}
		}
		String type = intent.getType();
        final Uri f = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    // A text share with no stream, for example type "text/plain" without EXTRA_STREAM, goes
	    // straight to MainActivity with the text still in the intent.
	    if (type != null && type.contains("text")) {
	    	if (f == null || TextUtils.isEmpty(f.toString())){
				launchMainActivity(null, openReportHandled);
     			Log.w("JumpActivity", "we think it is txt share action");
				return;
			}
		}
		if (f == null) {
			//不是分享行为，也不是内部intent，直接走main的逻辑
			Log.w("JumpActivity", "is other intent");
			launchMainActivity(null, openReportHandled);
			return;
		}
		String fPath = f.getPath();
     	Log.i("JumpActivity", "check got path-before:" + fPath + ",type is " + type);
		// Path resolution and prepareSharedFile both run on the IO thread; results come back on
		// the main thread, where a wait dialog stays up until completion or error.
		GardeRexUtils.getFilePathByUri(this, f)
				.map(v -> prepareSharedFile(type, v))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<String>() {
					@Override
					public void onSubscribe(Disposable d) {
						super.onSubscribe(d);
						getIBaseActivity().showPGDialog(null, ResourceUtils.getString(activityContext, R.string.please_wait));
					}

					@Override
					public void onNext(String s) {
						launchMainActivity(s, openReportHandled);
					}

					@Override
					public void onError(Throwable e) {
					 	getIBaseActivity().dismissPGDialog();
					 	// On failure the dialog closes and this screen ends without launching
					 	// MainActivity.
					 	finish();
					 }

					 @Override
					 public void onComplete() {
					 	getIBaseActivity().dismissPGDialog();
					 }
				});
	}
}
