package ak.application;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.LogWriter;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.GardeRexUtils;
import app.event.InitAPPPathEvent;
import app.event.ToastEvents;
import app.im.ContextBroadcaster;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The app: keeps the application context, the open activities and the start-up state that the
 * consent screen and the core service share.
 */
public class AKApplication extends Application {
    private static final String TAG = "AKApplication";

    public static Context appContext;
    /** The app's resources with the strings the server publishes for the chosen language. */
    public static app.util.ServerResources serverResources;
    /** -1 until the consent screen is answered in this process, then 1 for agreed. */
    public static int privacyAgreeState = -1;
    public static long initStartTime;
    /** When the application started initialising, in milliseconds. */
    public static long initTimeMillis;
    /** Whether this run follows a fresh login (not an automatic one). */
    private static boolean firstLogin = false;
    public static volatile boolean instantiateStarted = false;
    public static volatile boolean coreServiceRunning = false;

    private static boolean appDebug = false;
    private static boolean appHadLogin = false;
    private static boolean bnOffLine = false;
    private static boolean isNeedShowAppLock = false;
    private static String rootPath;
    private static final List<Activity> activityList = new ArrayList<>();
    private static int startedActivities = 0;

    /** No screen of the app is in the foreground. */
    public static volatile boolean isBackground = true;
    /** True while a picture is being picked, taken or cropped for the app (the app lock waits). */
    public static volatile boolean isPickingImage = false;
    /** The same as isBackground, under the names other parts read. */
    public static volatile boolean isAppInBackground = true;
    public static volatile boolean isAppRunBackground = true;
    /** A sync was left for when the app comes back to the foreground. */
    public static volatile boolean pendingResume = false;
    /** Sync is skipped on the next connection while in the background. */
    public static volatile boolean dropSync = false;
    /** A call keeps the app in the foreground. */
    public static volatile boolean isVoipForeground = false;
    /** Whether a lock screen is up, so that it is not opened a second time. */
    public static volatile boolean lockScreenShowing = false;
    /** A screen has sent the user to pick or take a photo (the group avatar screens). */
    public static volatile boolean isPickingPhoto = false;
    /** The group settings screen has sent the user to pick or take an image. */
    public static volatile boolean isSelectingImage = false;
    /** Two state flags that the font-size screen clears before it restarts the app. */
    public static volatile boolean i = false;
    public static volatile boolean j = false;
    private static String sCurrentChatUser;

    @Override
    public void onCreate() {
        super.onCreate();
        initStartTime = System.currentTimeMillis();
        initTimeMillis = initStartTime;
        appContext = this;
        serverResources = new app.util.ServerResources(getResources(), this);
        ContextBroadcaster.getInstance().init(this);
        try {
            String page = ak.im.sdk.manager.AppConfigManager.getInstance().webPage("");
            baseUrl = page.endsWith("/") ? page.substring(0, page.length() - 1) : page;
        } catch (Exception e) {
            Log.w(TAG, "no server address yet: " + e.getMessage());
        }
        EventBusUtils.register(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (activityList) {
                    activityList.add(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (activityList) {
                    startedActivities++;
                    setBackground(false);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                synchronized (activityList) {
                    startedActivities = Math.max(0, startedActivities - 1);
                    setBackground(startedActivities == 0);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (activityList) {
                    activityList.remove(activity);
                }
            }
        });
    }

    /** Toasts that any thread asked for. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToastEvents event) {
        Toast.makeText(this, event.getMsg(), Toast.LENGTH_SHORT).show();
    }

    public long getRightTime() {
        return DateUtils.getRightTime();
    }

    /** Closes the screens of the user picker and drops what was picked. */
    public static void closeChooseMemberActivity() {
        for (listener.UserSelectListener l : ak.im.sdk.manager.UserManager.getInstance().getUserSelectListeners()) {
            l.finishActivityAndClearSelectedData();
        }
    }

    /** The open screens, oldest first, as weak references (a screen may be gone when read). */
    public static List<java.lang.ref.WeakReference<Activity>> getActivityList() {
        List<java.lang.ref.WeakReference<Activity>> list = new ArrayList<>();
        for (Activity a : openActivities()) list.add(new java.lang.ref.WeakReference<>(a));
        return list;
    }

    private static List<Activity> openActivities() {
        synchronized (activityList) {
            return new ArrayList<>(activityList);
        }
    }

    /**
     * The country of the dialling code as name, code and region, from the server's list of
     * countries; the name and region are empty when the list has no such code.
     */
    public static List<String> getCountryDate(String code) {
        String digits = code == null ? "" : code.replace("+", "").trim();
        for (String[] row : ak.im.sdk.manager.AppConfigManager.getInstance().getCurrentLanguageCountryList()) {
            if (row.length >= 3 && row[1].replace("+", "").trim().equals(digits)) {
                return java.util.Arrays.asList(row[0], digits, row[2]);
            }
        }
        return java.util.Arrays.asList("", digits, "");
    }

    /** Whether the app shows in the dark (night) mode. */
    public static boolean isDarkModel() {
        if (appContext == null) return false;
        int mode = appContext.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private static void setBackground(boolean background) {
        if (background && !isBackground) {
            ak.im.uitls.AKCAppConfiguration.setLastLeaveAt(System.currentTimeMillis());
        }
        isBackground = background;
        isAppInBackground = background;
        isAppRunBackground = background;
    }

    /** The screen created last that is still open. */
    public static Activity getTopActivity() {
        synchronized (activityList) {
            return activityList.isEmpty() ? null : activityList.get(activityList.size() - 1);
        }
    }

    /** The open main screen, if there is one. */
    public static Activity getMainActivity() {
        for (Activity a : openActivities()) {
            if ("ak.im.ui.activity.MainActivity".equals(a.getClass().getName())) return a;
        }
        return null;
    }

    /** Closes call screens still open, so a new call screen is the only one. */
    public static void closeCallActivity() {
        finishOpen("org.pjsip.pjsua2.app.CallActivity");
    }

    /** Finishes the open screens of the named classes. */
    private static void finishOpen(String... classNames) {
        java.util.List<String> names = java.util.Arrays.asList(classNames);
        for (Object entry : getActivityList()) {
            // An entry is the screen itself or a weak reference to it.
            Object a = entry instanceof java.lang.ref.Reference ? ((java.lang.ref.Reference<?>) entry).get() : entry;
            if (a instanceof Activity && names.contains(a.getClass().getName()) && !((Activity) a).isFinishing()) {
                ((Activity) a).finish();
            }
        }
    }

    /** Closes the complaint screens still open once a complaint is submitted. */
    public static void closeComplainActivity() {
        finishOpen("ak.im.ui.activity.ComplainActivity", "ak.im.ui.activity.ComplainSubmitActivity");
    }

    /** Removes the app's message and call notifications from the status bar. */
    public static void clearAllNotices() {
        ((android.app.NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** The package name of the app. */
    public static String getAsimPackageName() {
        return app.im.ContextBroadcaster.get().getPackageName();
    }

    public static boolean isMainActivityExist() {
        return getMainActivity() != null;
    }

    /** How many screens of the app are open. */
    public static int getAkeyActivityCount() {
        synchronized (activityList) {
            return activityList.size();
        }
    }

    /** Finishes every screen but the main one. */
    public static void finishOtherActivityExceptMain() {
        Activity main = getMainActivity();
        for (Activity a : openActivities()) {
            if (a != main) a.finish();
        }
    }

    /** Finishes every open screen and forgets them. */
    public static void clearActivityList() {
        finishAllActivity();
        synchronized (activityList) {
            activityList.clear();
        }
    }

    /** The application's resources, for code that has no context of its own. */
    public static android.content.res.Resources getResourceForString() {
        return appContext.getResources();
    }

    /** The account whose chat is open, or null. */
    public static String getsCurrentChatUser() {
        return sCurrentChatUser;
    }

    public static void setsCurrentChatUser(String user) {
        sCurrentChatUser = user;
    }

    public static void finishAllActivity() {
        for (Activity activity : openActivities()) {
            activity.finish();
        }
    }

    /** Download and upload errors kept by key until they are reported. */
    private static final java.util.Map<String, com.alibaba.fastjson.JSONObject> errorMap =
            new java.util.concurrent.ConcurrentHashMap<>();

    public static java.util.Map<String, com.alibaba.fastjson.JSONObject> getErrorMap() {
        return errorMap;
    }

    public static String getAppName() {
        return appContext.getString(app.im.R.string.app_name);
    }

    public static boolean isAppDebug() {
        return appDebug;
    }

    public static void initAppDebug() {
        appDebug = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isAppHadLogin() {
        return appHadLogin;
    }

    public static void setAppHadLogin(boolean hadLogin) {
        appHadLogin = hadLogin;
    }

    public static boolean isBnOffLine() {
        return bnOffLine;
    }

    public static void setBnOffLine(boolean offLine) {
        bnOffLine = offLine;
    }

    public static void setIsNeedShowAppLock(boolean need) {
        isNeedShowAppLock = need;
    }

    public static boolean isNeedShowAppLock() {
        return isNeedShowAppLock;
    }

    public static boolean isCoreServiceRunning() {
        return coreServiceRunning;
    }

    /** Creates the app's folders under its files directory and says so on the event bus. */
    public static void initRootPath() {
        File root = new File(appContext.getFilesDir(), "asim");
        for (String sub : new String[]{"log", "file", "image", "audio", "video", "temp"}) {
            new File(root, sub).mkdirs();
        }
        rootPath = root.getAbsolutePath() + File.separator;
        EventBusUtils.sendEvent(new InitAPPPathEvent(rootPath));
    }

    public static String getRootPath() {
        return rootPath;
    }

    /** Makes the key that protects local data, once per installation. */
    public static void initLocalKey(Context context) {
        SharedPreferences sp = context.getSharedPreferences("local_key", Context.MODE_PRIVATE);
        if (sp.getString("key", null) == null) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            sp.edit().putString("key", Base64.encodeToString(key, Base64.NO_WRAP)).apply();
        }
    }

    public static void initAppConfig() {
        AppConfigManager.getInstance().init(appContext);
    }

    public static void initAkLogUtil() {
        LogWriter.getInstance().init(new File(appContext.getFilesDir(), "asim/log"));
    }

    /** Crash reports stay on the device: the crash handler records them through GardeRexUtils. */
    public static void initBugly() {
        Log.i(TAG, "crash reports are kept locally");
    }

    public static void printMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        Runtime rt = Runtime.getRuntime();
        Log.i(TAG, "memory class:" + am.getMemoryClass() + "M,avail:" + (info.availMem >> 20)
                + "M,low:" + info.lowMemory + ",heap max:" + (rt.maxMemory() >> 20) + "M");
    }

    public static String getProgressName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid == pid) return p.processName;
            }
        }
        return null;
    }

    public static String getCPUArchecture() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static int getAppVersionCode() {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 0;
        }
    }

    /** The push channel that fits this phone's maker. */
    public static String getPushType() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("huawei") || maker.contains("honor")) return "huawei";
        if (maker.contains("xiaomi")) return "xiaomi";
        if (maker.contains("meizu")) return "meizu";
        if (maker.contains("vivo")) return "vivo";
        return "fcm";
    }

    public static boolean isFirstLogin() {
        return firstLogin;
    }

    public static void setFirstLogin(boolean first) {
        firstLogin = first;
    }

    /** Closes the open device-management screens (the online devices and their details). */
    public static void finishDeviceActivity() {
        List<Activity> copy;
        synchronized (activityList) {
            copy = new ArrayList<>(activityList);
        }
        for (Activity a : copy) {
            if (a.getClass().getSimpleName().endsWith("DeviceActivity") && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    /** The phone maker's own push channel, also for makers whose push the app does not use. */
    public static String getRealPushType() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("oppo") || maker.contains("oneplus") || maker.contains("realme")) return "oppo";
        return getPushType();
    }
    /** The address of the app server's web pages (report, duty log ...), without a trailing "/". */
    public static String baseUrl = "";

    /** True while the camera was opened to take a photo, so the return from it is not taken for a return from the background. */
    public static volatile boolean takingPhoto = false;

    /** Whether the device runs an x86 processor (its first supported ABI is x86 or x86_64). */
    public static boolean isX86() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 && abis[0] != null && abis[0].startsWith("x86");
    }

    /** Whether signing in runs without the login checkpoints (timings of its steps). */
    public static volatile boolean loginCheckDisabled = false;

    /** Set when a push starts the core service, so the call it carries opens its window. */
    public static volatile boolean OPEN_WINDOW_FLAG = false;
}
