/*
 * Keeps, for one Activity, the dialogs, popup, listeners and service bindings that screen opens,
 * and answers IBaseActivity calls on its behalf. The host must call create, start, stop and
 * destroy from its own lifecycle. start compares the secure mode with the value seen last and
 * notifies the registered SecurityChangedListeners when it has changed. destroy dismisses every
 * dialog, drops the listeners, unbinds IPC and clears pending main-thread work. Every
 * showAlertDialog, TIP and hint variant goes through the private alert builder, which replaces any
 * alert still open and skips showing once the screen is finishing or destroyed.
 */
package ak.im.ui.activity;

import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;
import app.event.ToastEvents;
import app.im.R;
import app.presenter.impl.PasscodePresenter;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.asim.protobuf.Garderex;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import listener.SecModeCallback;
import listener.SecurityChangedListener;
import listener.SoftKeyboardListener;
import resources.IpcConnection;
import resources.IpcService;

/**
 * What every screen base delegates to: dialogs, toasts, the title bar, the status bar, the
 * keyboard, and the lifecycle bookkeeping that goes with them.
 */
public class IBaseActivityImpl implements IBaseActivity {
    private static final String TAG = "IBaseActivityImpl";
    /**
     * Returned by defaultClickEventResponseTime: half a second.
     */
    private static final long CLICK_RESPONSE_TIME_MS = 500;

    private final Activity activity;
    /**
     * Bound to the main looper, so work posted from any thread runs on the UI thread. destroy
     * removes everything still queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Called only from start. Iterating over a copy lets a listener register another one during
     * the callback without a ConcurrentModificationException.
     */
    private final List<SecurityChangedListener> securityListeners = new ArrayList<>();

    private AKeyDialog alertDialog;
    private AKeyPGDialog pgDialog;
    private Dialog fullWindowDialog;
    private Dialog menuDialog;
    private PopupWindow popupWindow;
    private View popupView;
    private RxPermissions rxPermissions;
    private IpcService ipcService;
    private PhoneStateListener phoneStateListener;
    private SoftKeyboardListener softKeyboardListener;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private boolean keyboardOpen;
    /**
     * Starts true, so the screen counts as stopped until start runs.
     */
    private boolean stopped = true;
    private boolean destroyed;
    /**
     * When false, setStatusBarColor does nothing, and with it the plain and security bar modes.
     * The other status bar methods still apply.
     */
    private boolean allowRefreshStatusBar = true;
    /**
     * The secure mode as this object last saw it. create, openSecMode and openOrCloseSecMode
     * update it, so start reports only changes this object didn't make itself.
     */
    private boolean lastSecurity;

    public IBaseActivityImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Window getWindow() {
        return activity.getWindow();
    }

    @Override
    public String getString(int id) {
        return activity.getString(id);
    }

    @Override
    public int getColor(int id) {
        return ContextCompat.getColor(activity, id);
    }

    @Override
    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public int getScreenHeight() {
        return ScreenUtils.screenHeight();
    }

    @Override
    public int getScreenWidth() {
        return ScreenUtils.screenWidth();
    }

    // ---- lifecycle

    @Override
    public void create() {
        destroyed = false;
        // Recorded at creation so the first start doesn't report a change.
        lastSecurity = AKeyManager.isSecurity();
    }

    @Override
    public void start() {
        stopped = false;
        boolean security = AKeyManager.isSecurity();
        // Worked example: lastSecurity is false, and the secure mode is turned on while this
        // screen is stopped. When the screen starts, the listeners fire once and lastSecurity
        // becomes true; a later start with no further change fires nothing.
        if (security != lastSecurity) {
            lastSecurity = security;
            for (SecurityChangedListener l : new ArrayList<>(securityListeners)) {
                l.onSecurityChanged();
            }
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        dismissAlertDialog();
        dismissPGDialog();
        dismissFullWindowDialog();
        dismissMenuDialog();
        dismissPopup();
        cancelListenPhoneCall();
        unregisterSoftKeyboardListener();
        unbindIPCService();
        // The listener list and queued main-thread work are dropped so nothing calls back into the
        // destroyed activity.
        securityListeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isStoped() {
        return stopped;
    }

    @Override
    public boolean isDestroyed() {
        // Besides destroy having run, a finishing activity also counts, so dialogs are skipped as
        // soon as finish is called.
        return destroyed || activity.isFinishing() || activity.isDestroyed();
    }

    @Override
    public boolean isDestroyOldVersion() {
        return isDestroyed();
    }

    // ---- toasts and snack bars

    @Override
    public void showToast(int resId) {
        showToast(activity.getString(resId));
    }

    @Override
    public void showToast(@Nullable String msg) {
        // Null or empty messages are dropped silently.
        if (msg == null || msg.isEmpty()) return;
        // A toast is made directly only on the main thread; from any other thread a ToastEvents is
        // posted on the event bus instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        } else {
            EventBusUtils.sendEvent(new ToastEvents(msg));
        }
    }

    @Override
    public void showSnackBar(String msg) {
        showToast(msg);
    }

    @Override
    public void showSnackBar(String msg, String buttonText, View.OnClickListener listener) {
        // With an action button, the snack bar becomes an alert with a cancel button; buttonText
        // goes on the positive side.
        alert(null, msg, null, buttonText, listener, null, true);
    }

    // ---- status bar and window

    @Override
    public void setStatusBarToTransparentByWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void setStatusBarColor(int resId) {
        // This guard also covers the bar colour set by refreshTitleAndStatusBar, but not the title
        // head's colour.
        if (!allowRefreshStatusBar) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getColor(resId));
    }

    @Override
    public void setStatusBarInPlainMode() {
        setStatusBarColor(R.color.title_bar_plain);
    }

    @Override
    public void setStatusBarInSecurityMode() {
        setStatusBarColor(R.color.title_bar_security);
    }

    @Override
    public void allowRefreshSystemStatusBar(boolean allow) {
        allowRefreshStatusBar = allow;
    }

    @Override
    public void refreshTitleAndStatusBar() {
        // The secure mode is read once so the head and the status bar agree.
        boolean sec = useSecModeUI();
        // Screens without a main_head view get only the status bar colour.
        View head = activity.findViewById(R.id.main_head);
        if (head != null) {
            head.setBackgroundColor(getColor(sec ? R.color.title_bar_security : R.color.title_bar_plain));
        }
        if (sec) setStatusBarInSecurityMode(); else setStatusBarInPlainMode();
    }

    @Override
    public void requestStatusStable() {
        View decor = getWindow().getDecorView();
        // ORing with the current flags keeps them. requestFullScreen and
        // requestFullScreenAndLayoutStable instead replace all flags.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void translucentStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void translucentNavigatorBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    @Override
    public void requestFullScreen() {
        View decor = getWindow().getDecorView();
        // Replaces every system UI flag set earlier, such as the light status bar flag.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    @Override
    public void requestFullScreenFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Lays the content out under a stable status bar; with on, behind it as well. */
    @Override
    public void requestFullScreenAndLayoutStable(boolean on) {
        View decor = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (on) flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Also replaces the existing flags: with on false, only LAYOUT_STABLE remains and a light
        // status bar flag is cleared.
        decor.setSystemUiVisibility(flags);
    }

    @Override
    public void initDecorView() {
        requestStatusStable();
    }

    @Override
    public void requestLightStatusBar() {
        // The light status bar flag exists from API 23; on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public int getStatusBarHeight() {
        // Looks up the platform dimension by name, and returns 0 when it is not found.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public void useAKTextScale(float scale) {
        // Mutates the configuration object held by the resources and pushes it back with
        // updateConfiguration.
        android.content.res.Configuration conf = activity.getResources().getConfiguration();
        conf.fontScale = scale;
        activity.getResources().updateConfiguration(conf, activity.getResources().getDisplayMetrics());
    }

    @Override
    public boolean isDarkModel() {
        // Only the night bits of uiMode are kept, and only NIGHT_YES counts; an undefined mode
        // gives false.
        int mode = activity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public boolean useSecModeUI() {
        return AKeyManager.isSecurity();
    }

    // ---- title bar

    @Override
    public void hideRightText() {
        View right = activity.findViewById(R.id.tv_title_right);
        if (right != null) right.setVisibility(View.GONE);
    }

    @Override
    public void setRightText(int text) {
        setRightText(activity.getString(text));
    }

    @Override
    public void setRightText(String rightText) {
        setRightText(rightText, null);
    }

    @Override
    public void setRightText(String text, View.OnClickListener l) {
        TextView right = activity.findViewById(R.id.tv_title_right);
        // Screens without the right title view are left alone. A null listener keeps any listener
        // set earlier.
        if (right == null) return;
        right.setVisibility(View.VISIBLE);
        right.setText(text);
        if (l != null) right.setOnClickListener(l);
    }

    @Override
    public void setBackText(String text) {
        TextView back = activity.findViewById(R.id.tv_title_back);
        if (back != null) back.setText(text);
    }

    @Override
    public void setBackText(int resId) {
        setBackText(activity.getString(resId));
    }

    @Override
    public void setLeftTextDrawableLeft(TextView tv, int resId) {
        // The drawable is placed only on the left; the other three sides are cleared.
        tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    // ---- alert dialogs

    @Override
    public AKeyDialog generateAlertDialot() {
        // Only one alert lives at a time: a new one dismisses and forgets the previous one.
        dismissAlertDialog();
        alertDialog = new AKeyDialog(activity);
        return alertDialog;
    }

    @Override
    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        // The reference is cleared even when the dialog was not showing.
        alertDialog = null;
    }

    /**
     * Shared builder for the alert variants. rightText labels the positive button, defaulting to
     * "ok"; leftText labels the negative one, defaulting to "cancel", which exists only when
     * withCancel is true. Both buttons dismiss before running their listener, so a listener may
     * open a new alert. The dialog is returned even when the screen is finishing and nothing was
     * shown.
     */
    private AKeyDialog alert(String title, String message, String leftText, String rightText,
                             View.OnClickListener onConfirm, View.OnClickListener onCancel,
                             boolean withCancel) {
        final AKeyDialog dialog = generateAlertDialot();
        if (title != null) dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(rightText != null ? rightText : activity.getString(R.string.ok), v -> {
            dialog.dismiss();
            if (onConfirm != null) onConfirm.onClick(v);
        });
        if (withCancel) {
            dialog.setNegativeButton(leftText != null ? leftText : activity.getString(R.string.cancel), v -> {
                dialog.dismiss();
                if (onCancel != null) onCancel.onClick(v);
            });
        }
        if (!isDestroyed()) dialog.show();
        return dialog;
    }

    @Override
    public void showAlertDialog(String message, View.OnClickListener onClickListener) {
        alert(null, message, null, null, onClickListener, null, true);
    }

    @Override
    public AKeyDialog showAlertDialog(String message, View.OnClickListener onClickListener, View.OnClickListener onCancelListener) {
        return alert(null, message, null, null, onClickListener, onCancelListener, true);
    }

    @Override
    public AKeyDialog showAlertDialog(String title, String message, View.OnClickListener onClickListener) {
        return alert(title, message, null, null, onClickListener, null, true);
    }

    @Override
    public AKeyDialog showAlertDialog(String message, String confirmText, String cancelText, View.OnClickListener onClickListener, View.OnClickListener onCancelListener) {
        // confirmText labels the positive button and cancelText the negative one.
        return alert(null, message, cancelText, confirmText, onClickListener, onCancelListener, true);
    }

    @Override
    public AKeyDialog showAlertDialog(String title, String message, String confirmText, View.OnClickListener onClickListener, View.OnClickListener onCancelListener, boolean leftIsNegative) {
        // leftIsNegative only decides whether a cancel button exists; confirmText labels the
        // positive button.
        return alert(title, message, null, confirmText, onClickListener, onCancelListener, leftIsNegative);
    }

    @Override
    public AKeyDialog showAlertDialog(String title, String message, String confirmText, View.OnClickListener onClickListener, boolean leftIsNegative) {
        return alert(title, message, null, confirmText, onClickListener, null, leftIsNegative);
    }

    @Override
    public AKeyDialog showAlertDialog(String title, String message, String leftText, String righText, int leftColor, int rightColor, View.OnClickListener onClickListener, View.OnClickListener onCancelListener) {
        // the left button (its callers' first word and colour) acts, the right one cancels
        AKeyDialog dialog = alert(title, message, leftText, righText, onCancelListener, onClickListener, true);
        dialog.setButtonColors(leftColor, rightColor);
        return dialog;
    }

    @Override
    public AKeyDialog showAlertDialog(String title, String message, View.OnClickListener onClickListener, boolean leftIsNegative) {
        return alert(title, message, null, null, onClickListener, null, leftIsNegative);
    }

    @Override
    public AKeyDialog showAlertDialog(String title, String message, View.OnClickListener onClickListener, boolean leftIsNegative, DialogInterface.OnDismissListener listener) {
        AKeyDialog dialog = alert(title, message, null, null, onClickListener, null, leftIsNegative);
        dialog.setOnDismissListener(listener);
        return dialog;
    }

    @Override
    public void showHintDialog(String data) {
        // No cancel button and no action: the ok button only closes the alert.
        alert(null, data, null, null, null, null, false);
    }

    @Override
    public void showTIPAlertDialog(String message, View.OnClickListener onClickListener) {
        alert(null, message, null, null, onClickListener, null, false);
    }

    @Override
    public void showTIPAlertDialogReverseColor(String title, String message, View.OnClickListener onClickListener) {
        AKeyDialog dialog = alert(title, message, null, null, onClickListener, null, false);
        dialog.setButtonColors(R.color.blue_3c, R.color.red_f3);
    }

    @Override
    public void showTIPAlertDialog(String title, String message, View.OnClickListener onClickListener) {
        alert(title, message, null, null, onClickListener, null, false);
    }

    @Override
    public void showTIPAlertDialog(String title, String message, int res, View.OnClickListener onClickListener) {
        alert(title, message, null, activity.getString(res), onClickListener, null, false);
    }

    @Override
    public void showTIPAlertDialog(String title, String message, int res, int color, View.OnClickListener onClickListener) {
        AKeyDialog dialog = alert(title, message, null, activity.getString(res), onClickListener, null, false);
        dialog.setButtonColors(color, color);
    }

    @Override
    public void showBindingAlertDialog(String title) {
        alert(title, activity.getString(R.string.akey_binding_hint), null, null, null, null, false);
    }

    @Override
    public void showNotificationLimitHint(String msg) {
        alert(null, msg, null, activity.getString(R.string.go_to_settings), v -> {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
        }, null, true);
    }

    @Override
    public void showFloatWindowLimitHint() {
        alert(null, activity.getString(R.string.float_window_limit_hint), null,
                activity.getString(R.string.go_to_settings), v -> gotoFloatingWindowSettings(), null, true);
    }

    // ---- progress dialogs

    @Override
    public void showPGDialog(String title) {
        // The title doubles as the message text.
        showPGDialog(title, title, false, false);
    }

    @Override
    public void showPGDialog(String title, String data) {
        showPGDialog(title, data, false, false);
    }

    @Override
    public void showPGDialog(int data) {
        showPGDialog(null, activity.getString(data), false, false);
    }

    @Override
    public void showPGDialog(int data, boolean cancelclable) {
        showPGDialog(null, activity.getString(data), cancelclable, false);
    }

    @Override
    public void showPGDialog(String title, String data, boolean cancelable) {
        showPGDialog(title, data, cancelable, false);
    }

    @Override
    public void showPGDialog(String title, String data, boolean cancelable, boolean isCancelOnTouchOutside) {
        // Nothing is shown once the screen is finishing or destroyed.
        if (isDestroyed()) return;
        // One progress dialog is reused for the screen's whole life. Each call rewrites the text
        // and cancel flags, and the title only when one is given, so a null title keeps the
        // earlier one. show is called only when the dialog isn't already showing.
        if (pgDialog == null) pgDialog = new AKeyPGDialog(activity);
        if (title != null) pgDialog.setTitle(title);
        pgDialog.setHintText(data);
        pgDialog.setCancelable(cancelable);
        pgDialog.setCanceledOnTouchOutside(isCancelOnTouchOutside);
        if (!pgDialog.isShowing()) pgDialog.show();
    }

    @Override
    public void dismissPGDialog() {
        // Unlike the alert, the progress dialog is kept for reuse after dismissal.
        if (pgDialog != null && pgDialog.isShowing()) pgDialog.dismiss();
    }

    // ---- full-window and menu dialogs, popups

    @Override
    public void showFullWindowDialog(View dialogLayout, int confirmId, DialogInterface.OnCancelListener listener) {
        dismissFullWindowDialog();
        fullWindowDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        fullWindowDialog.setContentView(dialogLayout);
        fullWindowDialog.setOnCancelListener(listener);
        // confirmId 0 means there is no confirm view. A confirm tap dismisses the dialog, which
        // does not run the cancel listener; only a cancel does.
        View confirm = confirmId == 0 ? null : dialogLayout.findViewById(confirmId);
        if (confirm != null) confirm.setOnClickListener(v -> dismissFullWindowDialog());
        fullWindowDialog.show();
    }

    @Override
    public void showFullWindowDialog(View dialogLayout, int confirmId) {
        showFullWindowDialog(dialogLayout, confirmId, null);
    }

    @Override
    public void showFullWindowDialog(View dialogLayout) {
        showFullWindowDialog(dialogLayout, 0, null);
    }

    @Override
    public void dismissFullWindowDialog() {
        if (fullWindowDialog != null && fullWindowDialog.isShowing()) fullWindowDialog.dismiss();
        fullWindowDialog = null;
    }

    @Override
    public View showMenuDialog(int layoutId) {
        // Inflated without a parent, so the layout root's layout params are ignored; the window
        // size is set in showMenuDialog instead.
        return showMenuDialog(LayoutInflater.from(activity).inflate(layoutId, null));
    }

    /** Shows the menu at the bottom of the screen, full width. */
    @Override
    public View showMenuDialog(View menuLayout) {
        dismissMenuDialog();
        menuDialog = new Dialog(activity);
        menuDialog.setContentView(menuLayout);
        Window w = menuDialog.getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
            // The window size is set after setContentView and before show.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        menuDialog.show();
        return menuLayout;
    }

    @Override
    public void dismissMenuDialog() {
        if (menuDialog != null && menuDialog.isShowing()) menuDialog.dismiss();
        menuDialog = null;
    }

    @Override
    public void initPopup(View v, PopupWindow mPopupWindow) {
        // Only stores the popup; this class never shows it, but dismissPopup and destroy dismiss
        // it.
        popupView = v;
        popupWindow = mPopupWindow;
    }

    @Override
    public void dismissPopup() {
        // The reference is kept, so getPopupWindow still returns the popup after dismissal.
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
    }

    @Override
    public View getPopupView() {
        return popupView;
    }

    @Override
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    // ---- keyboard

    @Override
    public void closeInput() {
        // peekDecorView returns null before the decor exists, and closeInput then does nothing.
        closeInput(activity.getWindow().peekDecorView());
    }

    @Override
    public void forceCloseInput() {
        View focus = activity.getCurrentFocus();
        // Falls back to the decor view when nothing has focus.
        closeInput(focus != null ? focus : activity.getWindow().getDecorView());
    }

    @Override
    public void closeInput(View peekDecorView) {
        if (peekDecorView == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
    }

    /** The keyboard counts as open when it covers more than a quarter of the window. */
    @Override
    public void registerSoftKeyboardListener(SoftKeyboardListener listener) {
        // Any earlier listener is removed first, so only one is active.
        unregisterSoftKeyboardListener();
        softKeyboardListener = listener;
        final View root = activity.getWindow().getDecorView();
        keyboardLayoutListener = () -> {
            Rect r = new Rect();
            root.getWindowVisibleDisplayFrame(r);
            int height = root.getRootView().getHeight();
            // Worked example: the root is 2000 px and the visible frame's bottom is 1200, so 800
            // px are covered. That is more than 500, so the keyboard counts as open.
            boolean open = height - r.bottom > height / 4;
            // The listener is told only about transitions, not every layout pass. keyboardOpen
            // isn't reset on unregister, so a newly registered listener hears nothing until the
            // state differs from the last one seen.
            if (open != keyboardOpen && softKeyboardListener != null) {
                keyboardOpen = open;
                if (open) softKeyboardListener.softKeyboardOpen(); else softKeyboardListener.softKeyboardClose();
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public void unregisterSoftKeyboardListener() {
        if (keyboardLayoutListener != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        keyboardLayoutListener = null;
        softKeyboardListener = null;
    }

    @Override
    public void fixEMUIEditTextMemoryLeak() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard from the decor view's window, the same call closeInput makes.
        if (imm != null) imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    // ---- permissions, notifications, floating windows

    @Override
    public RxPermissions getRxPermissions() {
        // Created lazily once and reused for every later request.
        if (rxPermissions == null) rxPermissions = new RxPermissions(activity);
        return rxPermissions;
    }

    @Override
    public Observable<Boolean> requestPermission(String... permissions) {
        return getRxPermissions().request(permissions);
    }

    @Override
    public boolean isAllowSendNotification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as allowed.
        return nm == null || nm.areNotificationsEnabled();
    }

    @Override
    public void gotoFloatingWindowSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    @Override
    public boolean ownFloatWindowPermission() {
        // Before API 23 the overlay permission counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    // ---- phone, audio, media

    @Override
    public void listenPhoneCall(PhoneStateListener pl) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return;
        // The previous listener is cancelled before the new one is stored, so only one is
        // registered.
        cancelListenPhoneCall();
        phoneStateListener = pl;
        tm.listen(pl, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void cancelListenPhoneCall() {
        if (phoneStateListener == null) return;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops the updates for that listener.
        if (tm != null) tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = null;
    }

    /** True while audio goes to a wired or Bluetooth headset, so the loudspeaker can't be switched. */
    @Override
    public Boolean getCurrentAudioMode() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Bluetooth counts only while SCO audio is on.
        return am != null && (am.isWiredHeadsetOn() || am.isBluetoothScoOn());
    }

    /** True when the file is missing or empty, which the user is told. */
    @Override
    public boolean checkMediaFile(File file) {
        // Returns false only for a usable file: non-null, existing and non-empty. A zero-byte file
        // shows the toast and returns true.
        if (file != null && file.exists() && file.length() > 0) return false;
        showToast(R.string.media_file_does_not);
        return true;
    }

    /** Parses a burn-after-reading time given in seconds; 0 when it is not a number. */
    @Override
    public long getVerTime(String secretTime) {
        try {
            // For example, " 30 " gives 30. A null string throws on trim, and that is caught too,
            // giving 0.
            return Long.parseLong(secretTime.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public long defaultClickEventResponseTime() {
        return CLICK_RESPONSE_TIME_MS;
    }

    // ---- security mode and the hardware key

    @Override
    public void registerSecurityChangedListener(SecurityChangedListener callback) {
        // Nulls are ignored, but the same listener added twice is called twice.
        if (callback != null) securityListeners.add(callback);
    }

    @Override
    public void openSecMode(SecModeCallback callback) {
        // Switches on without any of openOrCloseSecMode's checks. lastSecurity is updated so the
        // next start doesn't report this change.
        AKeyManager.setSecurity(true);
        lastSecurity = true;
        refreshTitleAndStatusBar();
        if (callback != null) callback.onSecModeChanged(true);
    }

    /**
     * Switches the secure mode off, or on as the chat's toggle does: on needs a binding and a
     * working key (else the binding dialog or the "no key" toast), and the passcode when the
     * account has one.
     */
    @Override
    public void openOrCloseSecMode(SecModeCallback callback) {
        // Toggles: the target is on when the secure mode is currently off.
        boolean on = !AKeyManager.isSecurity();
        if (on) {
            String binding = UserManager.getInstance().getUserMe().getBindingID();
            // A binding that is empty or contains "@" counts as unbound here.
            if (TextUtils.isEmpty(binding) || binding.contains("@")) {
                showBindingAlertDialog(activity.getString(R.string.akey_status));
                return;
            }
            if (AKeyManager.getInstance().getWorkingAKey() == null) {
                showToast(R.string.switch_security_mode_after_no_office);
                return;
            }
            if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
                // the passcode's result comes back to the screen as request 40
                PasscodePresenter.Companion.getInstance().queryUserASKeyDataState(this, Garderex.SecurityOperate.OpenSafeMode, 40, null);
                return;
            }
        }
        // The off direction skips all the checks above.
        AKeyManager.getInstance().setSecMode(activity, on ? AKeyManager.SEC_MODE_ON : AKeyManager.SEC_MODE_OFF);
        // The passcode path returns before this point, so there the state, lastSecurity and
        // callback stay untouched.
        lastSecurity = on;
        refreshTitleAndStatusBar();
        if (callback != null) callback.onSecModeChanged(on);
    }

    @Override
    public void showPasscodeInputView(int requestid) {
        activity.startActivityForResult(new Intent(activity, ak.im.ui.activity.settings.PasscodeActivity.class), requestid);
    }

    @Override
    public void initBluetooth() {
        Log.i(TAG, "bluetooth key support:" + AKeyManager.isSecurity());
    }

    @Override
    public void destroyBlue() {
        Log.i(TAG, "bluetooth key released");
    }

    @Override
    public int getUserAKeyImage(User user) {
        // Returns 0 for every user.
        return 0;
    }

    // ---- IPC with other apps

    @Override
    public void bindIPCService(String packageName, IpcConnection connection, HashMap<String, String> extra, String appName) {
        // Any earlier binding is released first, so at most one IPC service is held.
        unbindIPCService();
        ipcService = new IpcService(activity, packageName, connection, extra, appName);
        // On a failed bind, a toast names the app and the service is dropped, so getIPCService
        // returns null.
        if (!ipcService.bind()) {
            showToast(ResourceUtils.getString(activity, R.string.app_not_installed, appName));
            ipcService = null;
        }
    }

    @Override
    public void unbindIPCService() {
        if (ipcService != null) ipcService.unbind();
        ipcService = null;
    }

    @Override
    public IpcService getIPCService() {
        return ipcService;
    }
}
