/*
 * Contract for the shared behaviour that a host activity offers to fragments and helpers. It
 * covers snack bars and toasts, status and navigation bar styling, permissions through
 * RxPermissions, and an IPC service binding. It also covers soft keyboard and popup handling,
 * several kinds of dialog, phone call and secure-mode listeners, and lifecycle-named hooks.
 * Fragments reach it through IBaseActivityProvider rather than a concrete activity class.
 * DownloadRecordFragment opens a dialog with showAlertDialog and calls dismissAlertDialog from the
 * confirm listener before it acts. showToast, showPGDialog and dismissPGDialog share their
 * signatures with the BaseView operations that BaseFragment implements itself.
 */
package ak.im.ui.activity;

import ak.im.module.User;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbruyelle.rxpermissions2.RxPermissions;

import resources.IpcConnection;
import resources.IpcService;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;

import listener.SecModeCallback;
import listener.SecurityChangedListener;
import listener.SoftKeyboardListener;

public interface IBaseActivity {

    Context getContext();

    void  showSnackBar(String msg);

    void showSnackBar(String msg, String buttonText, final View.OnClickListener listener);

    int getColor(int id);


    boolean isStoped();

    void showToast(int resId);

    void showToast(@Nullable String msg);

    boolean isDestroyOldVersion();

    void setStatusBarToTransparentByWindow();

    void setStatusBarColor(int resId);

    void setStatusBarInPlainMode();

    void setStatusBarInSecurityMode();

    void allowRefreshSystemStatusBar(boolean allow);


    /**
     * Permission results arrive asynchronously as an Observable of Boolean, so callers subscribe
     * instead of reading a return value.
     */
    Observable<Boolean> requestPermission(String... permissions);

    RxPermissions getRxPermissions();

    void requestStatusStable();

    void translucentStatusBar();

    void translucentNavigatorBar();

    /**
     * The binding takes a package name, a connection callback, extra string pairs and an app name;
     * unbindIPCService and getIPCService work with the same binding.
     */
    void bindIPCService(String packageName,IpcConnection connection, HashMap<String,String> extra, String appName);

    void unbindIPCService();

    void useAKTextScale(float scale);

    /**
     * 请求全屏
     */
    void requestFullScreen();

    void requestFullScreenFlag();


    void gotoFloatingWindowSettings();


    boolean ownFloatWindowPermission();

    void showFloatWindowLimitHint();
    /**
     * 键盘回收事件注册

     * @param listener 键盘回收类
     */
    void registerSoftKeyboardListener(SoftKeyboardListener listener);

    /**
     * 回收键盘回收事件
     */
    void unregisterSoftKeyboardListener();

    boolean useSecModeUI();

    boolean isDarkModel();

    boolean isAllowSendNotification();

    void refreshTitleAndStatusBar();


    int getStatusBarHeight();

    void requestLightStatusBar();

    void showNotificationLimitHint(String msg);

    long getVerTime(String secretTime);

    boolean checkMediaFile(File file);

    void  hideRightText();

    void  setRightText(int text);

    void  setRightText(String rightText);

    void  setRightText(String text, View.OnClickListener l);

    void  setBackText(String text);

    void  setBackText(int resId);

    void  setLeftTextDrawableLeft(TextView tv,int resId);

    /**
     * This is the only showAlertDialog overload that returns nothing; every other overload returns
     * the AKeyDialog so the caller can keep it.
     */
    void  showAlertDialog(String message, View.OnClickListener onClickListener);

     AKeyDialog  showAlertDialog(String message,View.OnClickListener onClickListener, View.OnClickListener onCancelListener);

     AKeyDialog  showAlertDialog(String title,String message, View.OnClickListener onClickListener);

     AKeyDialog  showAlertDialog(String title,String message, String confirmText, View.OnClickListener onClickListener, View.OnClickListener onCancelListener);

     AKeyDialog  showAlertDialog(String title,String message, String confirmText, View.OnClickListener onClickListener, View.OnClickListener onCancelListener, boolean leftIsNegative);

     AKeyDialog  showAlertDialog(String title,String message, String confirmText, View.OnClickListener onClickListener, boolean leftIsNegative);

     AKeyDialog  showAlertDialog(String title,String message,  String leftText, String righText, int leftColor, int rightColor, View.OnClickListener onClickListener, View.OnClickListener onCancelListener);

    AKeyDialog  showAlertDialog(String title,String message, View.OnClickListener onClickListener, boolean leftIsNegative);
    AKeyDialog  showAlertDialog(String title,String message, View.OnClickListener onClickListener, boolean leftIsNegative,DialogInterface.OnDismissListener listener);
    /**
     * DownloadRecordFragment calls this from its confirm listener, so the dialog closes before the
     * delete runs.
     */
    void   dismissAlertDialog();

     AKeyDialog  generateAlertDialot();

    Boolean getCurrentAudioMode();

    void  showHintDialog(String data);

    void  showTIPAlertDialog(String message, View.OnClickListener onClickListener);

    void  showTIPAlertDialogReverseColor(String title, String message, View.OnClickListener onClickListener);

    void  showTIPAlertDialog(String title, String message, View.OnClickListener onClickListener);

    void  showTIPAlertDialog(String title, String message, int res, View.OnClickListener onClickListener);

    void  showTIPAlertDialog(String title, String message, int res, int color, View.OnClickListener onClickListener);



    void initPopup(View v, PopupWindow mPopupWindow);

    void closeInput();


    void forceCloseInput();

    void  destroyBlue();

    void   initBluetooth();



    void  closeInput(View peekDecorView);




    void  dismissPopup();

    void  requestFullScreenAndLayoutStable(boolean on);

    void  initDecorView();


    boolean   isDestroyed();
    /**
     * The overloads accept text or a string resource id, with optional cancelable and
     * cancel-on-touch-outside flags.
     */
    void  showPGDialog(String title);


    void  showPGDialog(String title, String data);

    void  showPGDialog(int data);


    void  showPGDialog(int data, boolean cancelclable);


    void  showPGDialog(String title, String data, boolean cancelable);


    void  showPGDialog(String title, String data, boolean cancelable, boolean isCancelOnTouchOutside);

    void  dismissPGDialog();



    /**
     * listenPhoneCall and cancelListenPhoneCall form a pair around one PhoneStateListener.
     */
    void   listenPhoneCall(PhoneStateListener pl);

    void   cancelListenPhoneCall();

    void   openSecMode(final SecModeCallback callback);

    void  openOrCloseSecMode(final SecModeCallback callback);

     void  fixEMUIEditTextMemoryLeak();



    void  showPasscodeInputView(int requestid);

    void  showBindingAlertDialog(String title);

    void  registerSecurityChangedListener(SecurityChangedListener callback);

    /**
     * These hooks are named after lifecycle stages, but the interface itself does not fix when
     * they are called.
     */
    void   create();

    void  start();

    void   stop();

    void  destroy();

    /**
     * The overloads narrow from a layout with a confirm view id and a cancel listener down to the
     * layout alone.
     */
    void showFullWindowDialog(View dialogLayout, int confirmId, DialogInterface.OnCancelListener listener);

      void   showFullWindowDialog(View dialogLayout, int confirmId);

       void   showFullWindowDialog(View dialogLayout);

        void   dismissFullWindowDialog();

       IpcService getIPCService();
        /**
         * Menu dialogs are built from a layout id or a ready view and return a View;
         * dismissMenuDialog closes the menu.
         */
        View showMenuDialog(int layoutId);

        View showMenuDialog(View menuLayout);

       void  dismissMenuDialog();

        int  getUserAKeyImage(User user);

       long defaultClickEventResponseTime();

        View  getPopupView();

        PopupWindow getPopupWindow();

        Handler  getMainHandler();

    /**
     * Gives callers the platform Activity and Window for anything the contract has no method for.
     */
    Activity getActivity();
    Window getWindow();

    int getScreenHeight();

    int getScreenWidth();

    String getString(int id);

}
