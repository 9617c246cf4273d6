package ak.im.utils;
import ak.im.module.AKImageInfo;
import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.CheckImgResult;
import ak.im.module.IQException;
import ak.im.module.ImageTokenResult;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKTools;
import ak.im.ui.activity.IBaseActivity;
import ak.retrofit.RetrofitUtil;
import app.resources.Md5Utils;
import app.event.ToastEvents;
import app.im.ContextBroadcaster;
import app.im.R;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import ak.im.service.AKCoreService;
import ak.im.sdk.manager.LogWriter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Build;

import ak.im.module.AKSessionBean;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The app's shared helpers.
 */
public class GardeRexUtils {
    static final String TAG = "GardeRexUtils";
    /** Start-up steps slower than this are logged as warnings. */
    private static final long SLOW_STEP_MS = 1000;

    public static void logException(Throwable throwable) {
        if (throwable == null) return;
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        Log.e(TAG, "exception:" + sw);
    }

    public static void checkTimeDiff(long diff, String step) {
        if (diff > SLOW_STEP_MS) {
            Log.w(TAG, step + " took " + diff + "ms");
        } else {
            Log.i(TAG, step + " took " + diff + "ms");
        }
    }

    public static void startAKCoreService(Context context) {
        context.startService(new Intent(context, AKCoreService.class));
    }

    /** Registers a receiver for the app's own and system broadcasts. */
    public static Intent registerNewReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    /** Takes audio focus while audio plays so other players pause, and gives it back after. */
    public static void muteAudioFocus(Context context, boolean mute) {
        if (context == null) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (mute) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            am.abandonAudioFocus(null);
        }
    }

    /** The loudspeaker is for a phone away from the ear: the proximity sensor reads its maximum. */
    public static boolean needSpeakerMode(SensorEvent event, float maximumRange) {
        return event.values[0] >= maximumRange;
    }

    /** The account that answers questions about the app and its key. */
    public static final String AKEY_ASSISTANT = "ak_assistant";
    /** Thumbnails are scaled so that their longer side is at most this. */
    private static final int THUMB_MAX = 320;

    /** The bare JID of the account on the configured server. */
    public static String jidOfName(String name) {
        if (name == null) return null;
        if (name.contains("@")) return name;
        return name + "@" + AppConfigManager.getInstance().getXmppDomain();
    }

    public static boolean isAKeyAssistant(String jidOrName) {
        if (TextUtils.isEmpty(jidOrName)) return false;
        return AKEY_ASSISTANT.equals(jidOrName.split("@")[0]);
    }

    /** The JID a bot chats from. */
    public static String getBotJid(String botName) {
        return jidOfName("bot_" + botName);
    }

    /** The JID a channel posts from. */
    public static String getChannelJid(String channelName) {
        return jidOfName("channel_" + channelName);
    }

    /**
     * A one-to-one message from the peer was stored: its session is brought up to date and the
     * chat screens are told to reload.
     */
    public static void dispatchSingleMsg(String jid, boolean unstable, boolean ring) {
        if (!unstable) SessionManager.getInstance().refreshSession(jid);
        EventBusUtils.sendEvent(new event.ChatRefreshEvent());
        MessageNotifier n = messageNotifier;
        if (n != null) n.onMessage(unstable ? "unstable" : "single", jid, ring);
    }

    public static void dispatchChannelMsg(String jid, boolean ring) {
        SessionManager.getInstance().refreshSession(jid);
        EventBusUtils.sendEvent(new event.ChatRefreshEvent());
        MessageNotifier n = messageNotifier;
        if (n != null) n.onMessage("channel", jid, ring);
    }

    public static void dispatchBotMsg(String jid, boolean ring) {
        SessionManager.getInstance().refreshSession(jid);
        EventBusUtils.sendEvent(new event.ChatRefreshEvent());
        MessageNotifier n = messageNotifier;
        if (n != null) n.onMessage("bot", jid, ring);
    }

    public static void dispatchFeedbackMsg(String with, boolean ring) {
        SessionManager.getInstance().refreshSession(with);
        EventBusUtils.sendEvent(new event.ChatRefreshEvent());
        MessageNotifier n = messageNotifier;
        if (n != null) n.onMessage("feedback", with, ring);
    }

    /** Shows the user a notice of a new message of the kind ("single", "unstable", "bot", ...). */
    public interface MessageNotifier {
        void onMessage(String kind, String jid, boolean ring);
    }

    private static volatile MessageNotifier messageNotifier;

    /** Sets who shows the notices of new messages (the app's notice manager). */
    public static void setMessageNotifier(MessageNotifier notifier) {
        messageNotifier = notifier;
    }

    /**
     * Sets the alarm that wakes the app to keep its connection while it is in the background:
     * every AlarmManager interval of fifteen minutes the core service is started again.
     */
    public static void initKeepAliveAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent intent = new Intent(context, AKCoreService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                android.os.SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
    }

    /**
     * A share link opened before login names a user to add as a contact (kept under
     * "share_info_user"): the request goes out once the account is online, and the note is dropped.
     */
    public static void addFriendFromShareInfo() {
        String name = AppConfigManager.getInstance().getMMKV().getString("share_info_user", "");
        if (TextUtils.isEmpty(name)) return;
        AppConfigManager.getInstance().getMMKV().remove("share_info_user");
        if (UserManager.getInstance().isMyFriend(name) || UserManager.getInstance().isUserMebyJID(name)) return;
        try {
            UserManager.getInstance().createSubscriber(jidOfName(name), name, "");
        } catch (Exception e) {
            logException(e);
        }
    }

    /** Turns the screen on for a moment, as a new message arrives. */
    @SuppressWarnings("deprecation")
    public static void wakeScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isInteractive()) return;
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app.im:wake");
        lock.acquire(3000);
    }

    /** The size of a thumbnail of an image of the size: the longer side at most 320 pixels. */
    public static int[] calculateScaledSize(int width, int height) {
        int longer = Math.max(width, height);
        if (longer <= THUMB_MAX || longer <= 0) return new int[]{width, height};
        float scale = THUMB_MAX / (float) longer;
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    /** Where the thumbnail of the file goes: beside it, with "_thumb" before the extension. */
    public static String generateThumbnailPath(String path) {
        if (path == null) return null;
        if (path.startsWith("file://")) path = path.substring(7);
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf(File.separatorChar);
        return dot > slash ? path.substring(0, dot) + "_thumb" + path.substring(dot) : path + "_thumb";
    }

    /**
     * Opens the feedback chat with the user (the operator, or a user who asked) in the chat
     * screen, which finds the feedback session by the user; the extras are handed on.
     */
    public static void startFeedBackActivity(android.app.Activity activity, String name, String sessionId, android.os.Bundle extras) {
        Context ctx = activity != null ? activity : app.im.ContextBroadcaster.get();
        Intent intent = new Intent();
        intent.setClassName(ctx, "ak.im.ui.activity.ChatActivity");
        intent.putExtra("aim_user", jidOfName(name));
        intent.putExtra("message.prop.chattype", "feedback");
        if (extras != null) intent.putExtras(extras);
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }


    /** The longest side of a thumbnail, in pixels. */
    static final int THUMB_MAX_SIDE = 240;
    /** Files larger than this are not sent. */
    static final long MAX_SEND_FILE_BYTES = 200L * 1024 * 1024;
    /** judgeFileSize: the file can be sent, is missing, is empty, or is too large. */
    public static final int FILE_OK = 0;
    public static final int FILE_MISSING = 1;
    public static final int FILE_EMPTY = 2;
    public static final int FILE_TOO_LARGE = 3;
    private static final String PERMISSION_PREFS = "asked_permissions";
    private static final Pattern CHINA_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern INTERNATIONAL_MOBILE = Pattern.compile("^\\d{4,15}$");
    /** Seconds of HTTP calls to the app server. */
    private static final int HTTP_TIMEOUT_SECONDS = 30;

    /** The app server's image check: a token, then the check of an image. */
    interface ImageCheckApi {
        @GET("app/imgcheck/token")
        Observable<ImageTokenResult> token(@Query("type") String type);

        @Multipart
        @POST("app/imgcheck/check")
        Observable<CheckImgResult> check(@Part MultipartBody.Part image);
    }

    /** Tells the user that the server is offline and what cannot be done. */
    public static void showServerOffDialog(Context context) {
        if (context == null) return;
        new AlertDialog.Builder(context)
                .setMessage(R.string.utils_server_off)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Logs a user action: whether in security mode, on what, which, with what value, how long. */
    public static void logNormalAppAction(boolean secure, String target, AppAction action, String value, long duration) {
        Log.i(TAG, "app action " + action + " secure:" + secure + " target:" + target + " value:" + value + " duration:" + duration);
    }

    /** Shows why a request to the server failed. */
    public static void handleIQException(IQException e) {
        if (e == null) return;
        int res;
        switch (e.status_code) {
            case IQException.OFFLINE:
                res = R.string.utils_not_connected;
                break;
            case IQException.TIMEOUT:
                res = R.string.utils_timeout;
                break;
            default:
                res = R.string.utils_request_failed;
        }
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(res));
    }

    public static void showToast(String message) {
        if (message != null) EventBusUtils.sendEvent(ToastEvents.newToastEvent(message));
    }

    public static void showToast(int resId) {
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(resId));
    }

    /** True when the app holds the permission. */
    public static boolean judgeThePermission(String permission) {
        Context c = ContextBroadcaster.get();
        return c != null && ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the system may still ask the user for the permission. When the user refused it for
     * good, it may not: then, with showHint, a dialog with the message offers the app's settings.
     */
    public static boolean handlePermissionDenied(IBaseActivity host, String message, String permission, boolean showHint) {
        if (judgeThePermission(permission)) return true;
        Activity activity = host == null ? null : host.getActivity();
        Context c = activity != null ? activity : ContextBroadcaster.get();
        if (c == null) return false;
        SharedPreferences asked = c.getSharedPreferences(PERMISSION_PREFS, Context.MODE_PRIVATE);
        boolean askedBefore = asked.getBoolean(permission, false);
        boolean rationale = activity != null && activity.shouldShowRequestPermissionRationale(permission);
        if (askedBefore && !rationale) {
            if (showHint && activity != null) {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.utils_go_settings, (d, w) -> gotoApplicationSetting())
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            return false;
        }
        asked.edit().putBoolean(permission, true).apply();
        return true;
    }

    public static void setTextColor(TextView view, int colorRes) {
        if (view != null) view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    /** True, with a toast naming the field, when the field holds only white space. */
    public static boolean isEmpty(TextView field, String fieldName) {
        if (field != null && field.getText() != null && field.getText().toString().trim().length() > 0) return false;
        showToast(ResourceUtils.getString(R.string.utils_field_empty, fieldName == null ? "" : fieldName));
        return true;
    }

    /** True when the purpose is sending what another app shared. */
    public static boolean isOutsideSend(String purpose) {
        return Intent.ACTION_SEND.equals(purpose) || Intent.ACTION_SEND_MULTIPLE.equals(purpose) || "outside_send".equals(purpose);
    }

    /** True while logged in to the server; else the user is told. */
    public static boolean checkIsConnected() {
        if (XMPPConnectionManager.getInstance().isEffective()) return true;
        showToast(R.string.utils_not_connected);
        return false;
    }

    /** The text with each occurrence of the part in the highlight colour. */
    public static SpannableString addColorToStr(String text, String part) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        Context c = ContextBroadcaster.get();
        if (text == null || part == null || part.isEmpty() || c == null) return span;
        int color = ContextCompat.getColor(c, R.color.utils_highlight);
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            span.setSpan(new ForegroundColorSpan(color), i, i + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Whether the server's certificate must be one the system trusts: yes for a host name over
     * https; no for a server reached by its address, which carries a certificate of its own.
     */
    public static boolean isNeedVerifyCertificate(String url) {
        if (url == null) return true;
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && !AKTools.isIpAddress(uri.getHost());
    }

    /** The thumbnail size of a message's image, from the size its attachment gives. */
    public static int[] calculateScaledSize(ChatMessage message) {
        Attachment att = message == null ? null : message.getAttachment();
        if (att == null) return calculateScaledSize(0, 0);
        return calculateScaledSize(DensityUtil.toInt(String.valueOf(att.getWidth())), DensityUtil.toInt(String.valueOf(att.getHeight())));
    }

    private static String appServerUrl() {
        AppConfigManager config = AppConfigManager.getInstance();
        return "http://" + config.getServerHost() + ":" + config.getHttpPort() + "/";
    }

    /** Retrofit of the app server; withUser sends the logged-in account's name. */
    public static Retrofit baseApi(boolean withUser) {
        return baseApi(withUser, null);
    }

    /** Retrofit of the server at the base URL (the app server for null). */
    public static Retrofit baseApi(boolean withUser, String baseUrl) {
        String url = baseUrl == null || baseUrl.isEmpty() ? appServerUrl() : baseUrl;
        return RetrofitUtil.retrofit(url, withUser, isNeedVerifyCertificate(url), HTTP_TIMEOUT_SECONDS);
    }

    /** Retrofit of the box management service, on the app server. */
    public static Retrofit boxtalkBaseApi() {
        return boxtalkBaseApi(null);
    }

    /** Retrofit of the box management service of the host (the app server for null). */
    public static Retrofit boxtalkBaseApi(String host) {
        return baseApi(true, host);
    }

    /** A token of the image check for the kind of content. */
    public static Observable<ImageTokenResult> getCheckApiToken(String type) {
        return baseApi(true).create(ImageCheckApi.class).token(type);
    }

    /** Sends the image to the check, under the name. */
    public static Observable<CheckImgResult> checkImage(ImageTokenResult token, File file, String name) {
        RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
        return baseApi(true).create(ImageCheckApi.class).check(MultipartBody.Part.createFormData("image", name, body));
    }

    /** The link the app server serves a stored file at, by its key. */
    public static String getDownloadUrl(String key) {
        if (key == null) return null;
        if (key.startsWith("http://") || key.startsWith("https://")) return key;
        return AppConfigManager.getInstance().webPage("download/" + Uri.encode(key, "/"));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** True for the country code of mainland China. */
    public static boolean isChina(String countryCode) {
        return "86".equals(digits(countryCode)) || "CN".equalsIgnoreCase(countryCode);
    }

    /** The phone number with its country code: "+86" and "13800000000" give "+8613800000000". */
    public static String getWholePhone(String countryCode, String phone) {
        String p = phone == null ? "" : phone.replaceAll("\\s", "");
        if (p.startsWith("+")) return p;
        return "+" + digits(countryCode) + p;
    }

    /** The number as shown: "+86 138****0000", its middle hidden. */
    public static String getDisplayPhone(String countryCode, String phone) {
        String p = phone == null ? "" : phone.replaceAll("\\s", "");
        String cc = digits(countryCode);
        if (!cc.isEmpty() && p.startsWith("+" + cc)) p = p.substring(cc.length() + 1);
        String masked = p.length() > 7 ? p.substring(0, 3) + "****" + p.substring(p.length() - 4) : p;
        return cc.isEmpty() ? masked : "+" + cc + " " + masked;
    }

    public static String getNewDisplayPhone(String countryCode, String phone) {
        return getDisplayPhone(countryCode, phone);
    }

    /** "" when the number's length fits the country, else why not; with showToast the user is told too. */
    public static String isValidPhoneNumberLength(String countryCode, String phone, boolean showToast) {
        String p = digits(phone);
        boolean ok = isChina(countryCode) ? CHINA_MOBILE.matcher(p).matches() : INTERNATIONAL_MOBILE.matcher(p).matches();
        if (ok) return "";
        String why = ResourceUtils.getString(R.string.utils_invalid_phone);
        if (showToast) showToast(why);
        return why;
    }

    /** True for a mainland mobile number in the field; else the user is told. */
    public static boolean isMobileNumber(TextView field) {
        String p = field == null || field.getText() == null ? "" : field.getText().toString().replaceAll("\\s", "");
        if (CHINA_MOBILE.matcher(p).matches()) return true;
        showToast(R.string.utils_invalid_phone);
        return false;
    }

    /** True for a number of another country in the field (4 to 15 digits); else the user is told. */
    public static boolean isCountryMobileNumber(TextView field) {
        String p = field == null || field.getText() == null ? "" : field.getText().toString().replaceAll("\\s", "");
        if (INTERNATIONAL_MOBILE.matcher(p).matches()) return true;
        showToast(R.string.utils_invalid_phone);
        return false;
    }

    /** True when a new password follows the rules ({@link AKTools#checkAKPwd}); else the user is told why. */
    public static boolean checkAKPwd(String pwd) {
        int why = AKTools.checkAKPwd(pwd);
        if (why != 0) showToast(why);
        return why == 0;
    }

    /** The text to send: without white space around it ("" when nothing is left). */
    public static String checkTextBeforeSend(String text) {
        return text == null ? "" : text.trim();
    }

    /** The keyword with each match of the pattern removed (such as "\\*" for the wildcards). */
    public static String replaceAll(String text, String regex) {
        return text == null ? null : text.replaceAll(regex, "");
    }

    /** The app's language: "zh" or "en" and so on. */
    public static String getLan() {
        return getLan(false);
    }

    /** The app's language; withRegion gives the whole tag, such as "zh-CN". */
    public static String getLan(boolean withRegion) {
        Locale locale = currentLocale();
        return withRegion ? locale.toLanguageTag() : locale.getLanguage();
    }

    /** The app's language as the server's pages take it: "zh_CN", "en_US". */
    public static String getLanForInterface() {
        Locale locale = currentLocale();
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    private static Locale currentLocale() {
        Context c = ContextBroadcaster.get();
        return c == null ? Locale.getDefault() : c.getResources().getConfiguration().getLocales().get(0);
    }

    /** The languages the app can be set to: the name (a string resource) and the language tag. */
    public static LinkedHashMap<Integer, String> getIntegerStringHashMap() {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
        map.put(R.string.utils_lan_english, "en");
        map.put(R.string.utils_lan_simplified_chinese, "zh-Hans");
        map.put(R.string.utils_lan_traditional_chinese, "zh-Hant");
        return map;
    }

    /** The text of a numbered error of the server in the app's language, or null for an unknown one. */
    public static String getLocalErrorByReturnCode(int code, String fallback) {
        Context c = ContextBroadcaster.get();
        if (c == null) return fallback;
        int id = c.getResources().getIdentifier("error_" + code, "string", c.getPackageName());
        return id == 0 ? fallback : c.getString(id);
    }

    /** Whether a file can be sent: FILE_OK, FILE_MISSING, FILE_EMPTY or FILE_TOO_LARGE. */
    public static int judgeFileSize(String path) {
        if (!FileUtil.checkPathValid(path)) return FILE_MISSING;
        long length = new File(path).length();
        if (length == 0) return FILE_EMPTY;
        return length > MAX_SEND_FILE_BYTES ? FILE_TOO_LARGE : FILE_OK;
    }

    public static int judgeFileSize(Uri uri) {
        Context c = ContextBroadcaster.get();
        return judgeFileSize(c == null ? null : FileUtil.getPath(c, uri));
    }

    /** Tells the user why a file cannot be sent. */
    public static void handleJudgeFileSizeResult(IBaseActivity host, int result) {
        if (result == FILE_OK || host == null) return;
        if (result == FILE_TOO_LARGE) {
            host.showToast(ResourceUtils.getString(host.getContext(), R.string.utils_file_too_large, FileUtil.longSizeToStr(MAX_SEND_FILE_BYTES)));
        } else {
            host.showToast(result == FILE_EMPTY ? R.string.utils_file_empty : R.string.utils_file_missing);
        }
    }

    /** True for an SSL failure caused by a certificate that is not trusted, or that one wraps. */
    public static boolean IsOrContainCertificateException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SSLPeerUnverifiedException || t instanceof CertPathValidatorException
                    || (t instanceof SSLHandshakeException && !isDateProblem(t))) {
                return true;
            }
        }
        return false;
    }

    /** True for a certificate that has expired or is not valid yet, or a failure that wraps one. */
    public static boolean IsCertificateDateValidException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (isDateProblem(t)) return true;
        }
        return false;
    }

    private static boolean isDateProblem(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof CertificateExpiredException || c instanceof CertificateNotYetValidException) return true;
        }
        return false;
    }

    public static void logRXException(Throwable e) {
        logException(e);
    }

    /** The picture in Base64 (a "data:" link or the bare data); null when it is none. */
    public static Bitmap getBitmapByBase64Data(String data) {
        if (data == null) return null;
        int comma = data.startsWith("data:") ? data.indexOf(',') : -1;
        try {
            byte[] bytes = Base64.decode(comma >= 0 ? data.substring(comma + 1) : data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** True when the system leaves the app out of battery optimisation. */
    public static boolean isIgnoringBatteryOptimizations() {
        Context c = ContextBroadcaster.get();
        PowerManager pm = c == null ? null : (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** True when the device can check a fingerprint or face and one is enrolled. */
    public static boolean isBiometricAvailable(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context == null) return false;
        BiometricManager bm = context.getSystemService(BiometricManager.class);
        return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private static void startOutside(Context context, Intent intent) {
        Context c = context != null ? context : ContextBroadcaster.get();
        if (c == null) return;
        if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.utils_no_app);
        }
    }

    /** Opens the system settings. */
    public static void gotoPhoneSetting() {
        startOutside(null, new Intent(Settings.ACTION_SETTINGS));
    }

    /** Opens the system's page of this app, where permissions are granted. */
    public static void gotoApplicationSetting() {
        Context c = ContextBroadcaster.get();
        if (c == null) return;
        startOutside(null, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", c.getPackageName(), null)));
    }

    /** Opens the app's page in the app store. */
    public static void goToMarket(Context context) {
        startOutside(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }

    /** Opens the link in the browser. */
    public static void startOutsideWeb(String url, Context context) {
        startOutside(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the dialer with the number. */
    public static void startCallPhone(IBaseActivity host, String phone) {
        startOutside(host == null ? null : host.getActivity(), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (phone == null ? "" : phone))));
    }

    /** Opens the messages app with the number and the text. */
    public static void startSendSMS(Context context, String phone, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone == null ? "" : phone)));
        if (body != null) intent.putExtra("sms_body", body);
        startOutside(context, intent);
    }

    /** Offers the image file to the other apps of the phone. */
    public static void shareToPhone(String path, Context context) {
        if (!FileUtil.checkPathValid(path)) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, getUriByFileProvider(context, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startOutside(context, Intent.createChooser(intent, null));
    }

    /** A content link to the app's file that other apps may read. */
    public static Uri getUriByFileProvider(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The file path behind a link, found (or copied into the cache) when subscribed. */
    public static Observable<String> getFilePathByUri(Context context, Uri uri) {
        return Observable.fromCallable(() -> {
            String path = FileUtil.getPath(context, uri);
            if (path == null) throw new java.io.FileNotFoundException("no file behind " + uri);
            return path;
        });
    }

    /** Starts a screen without the window animation. */
    public static void startActivityWithoutAnimation(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private static final String OPEN_WITH_PREFS = "open_file_with";

    /** Logs a translation request and its outcome. */
    public static void logForTranslate(Map<String, String> params) {
        Log.i(TAG, "translate " + params);
    }

    /** Decodes the image file when subscribed. */
    public static Observable<Bitmap> loadBitmapWithRx(String path) {
        return Observable.fromCallable(() -> {
            Bitmap b = FileUtil.readBitmapFromLocalFile(path);
            if (b == null) throw new IllegalStateException("cannot read the image " + path);
            return b;
        });
    }

    /**
     * Makes the thumbnail of an image to send, beside the image; its size, and where it is. Null
     * when the image cannot be read.
     */
    public static AKImageInfo generateAKImageThumb(String path) {
        Bitmap bitmap = FileUtil.readBitmapFromLocalFile(path);
        if (bitmap == null) return null;
        AKImageInfo info = new AKImageInfo();
        info.width = bitmap.getWidth();
        info.height = bitmap.getHeight();
        int[] size = calculateScaledSize(info.width, info.height);
        Bitmap thumb = ImageUtil.zoomBitmap(bitmap, size[0], size[1]);
        info.thumbnailPath = generateThumbnailPath(FileUtil.getGlobalCachePath() + new File(path).getName());
        ImageUtil.saveImage(thumb, info.thumbnailPath);
        return info;
    }

    /** Starts the launcher, which after the login goes on to what the intent asked for. */
    public static void startLauncherActivityIntent(Intent pending, Activity activity) {
        Intent intent = new Intent(activity, ak.im.ui.activity.StartActivity.class);
        if (pending != null) intent.putExtra("enter_main_activity_purpose_key", pending);
        activity.startActivity(intent);
    }

    /** Where the archive of a message is unpacked. */
    public static String getUnzipFolderPath(ChatMessage message) {
        String id = message == null || message.getUniqueId() == null ? "unknown" : message.getUniqueId();
        return FileUtil.getGlobalCachePath() + "unzip" + File.separator + Md5Utils.MD5Encode(id) + File.separator;
    }

    /** Where an archive of a message, kept at the path, is unpacked: a folder of its own per file. */
    public static String getUnzipFolderPath(ChatMessage message, String archivePath) {
        return getUnzipFolderPath(message) + Md5Utils.MD5Encode(archivePath == null ? "" : archivePath) + File.separator;
    }

    /** Opens the file with another app that shows its kind; the user is told when there is none. */
    public static void openFile(Activity activity, String path) {
        openFile(activity, path, null, null);
    }

    /** Opens the file with the app the user picked. */
    public static void startTargetActivityForOpenFile(Activity activity, String mimeType, Uri uri, ResolveInfo app) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        startOutside(activity, intent);
    }

    /** Remembers the app picked for files of the kind when it is to be used always, else forgets it. */
    public static void handleSelectAppForOpenFile(ResolveInfo app, String mimeType, boolean always) {
        Context c = ContextBroadcaster.get();
        if (c == null || mimeType == null) return;
        SharedPreferences prefs = c.getSharedPreferences(OPEN_WITH_PREFS, Context.MODE_PRIVATE);
        if (always && app != null) {
            prefs.edit().putString(mimeType, app.activityInfo.packageName + "/" + app.activityInfo.name).apply();
        } else {
            prefs.edit().remove(mimeType).apply();
        }
    }

    /** Request code of picking an image from the gallery. */
    public static final int REQUEST_PICK_IMAGE = 3;
    /** Request code of taking a photo into a file. */
    public static final int REQUEST_CAPTURE_IMAGE = 4;

    /** Lets the user pick an image from the gallery; the link comes back with REQUEST_PICK_IMAGE. */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.utils_no_app);
        }
    }

    /** Takes a photo with the camera into the file; done comes back with REQUEST_CAPTURE_IMAGE. */
    public static void captureImage(Activity activity, File file, IBaseActivity host) {
        if (file == null) return;
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, getUriByFileProvider(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
        } catch (ActivityNotFoundException e) {
            if (host != null) host.showToast(R.string.utils_no_app);
        }
    }

    /** Hides the header, the bottom bar and the system bars, for looking at a picture. */
    @SuppressWarnings("deprecation")
    public static void hideTitleAfterImageClick(View header, View bottom, Activity activity) {
        if (header != null) header.setVisibility(View.GONE);
        if (bottom != null) bottom.setVisibility(View.GONE);
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** Shows the header and the bottom bar again, and the system bars as they were. */
    @SuppressWarnings("deprecation")
    public static void displayTitleAfterImageClick(View header, View bottom, Activity activity, int systemUiVisibility,
                                                   int navigationBarColor, int statusBarColor) {
        if (header != null) header.setVisibility(View.VISIBLE);
        if (bottom != null) bottom.setVisibility(View.VISIBLE);
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        activity.getWindow().setNavigationBarColor(navigationBarColor);
        activity.getWindow().setStatusBarColor(statusBarColor);
    }

    /** Request code of the country picker; callers read its result in onActivityResult. */
    public static final int REQUEST_SELECT_COUNTRY = 25;

    /** Opens the country picker on the configured country. */
    public static void startSelectCountry(Activity activity) {
        startSelectCountry(activity, null, null, false);
    }

    /** Opens the country picker with the code and name shown as chosen. */
    public static void startSelectCountry(Activity activity, String code, String name) {
        startSelectCountry(activity, code, name, false);
    }

    /**
     * Opens the country picker with the code and name shown as chosen; with isLimited, only the
     * regions the server allows are listed.
     */
    public static void startSelectCountry(Activity activity, String code, String name, boolean isLimited) {
        Intent intent = screen(activity, "SelectCountryActivity");
        if (code != null) intent.putExtra("tempCode", code);
        if (name != null) intent.putExtra("tempName", name);
        intent.putExtra("isLimited", isLimited);
        activity.startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
    }

    /** Shows a picture of the server (a web address or a download key) full screen. */
    public static void startImageActivityOpenHttp(Activity activity, String url) {
        Intent intent = new Intent(activity, ak.im.ui.activity.ImageActivity.class);
        intent.putExtra("image_uri", url);
        intent.putExtra("image_type", "http");
        activity.startActivity(intent);
    }

    /** Shows a local picture full screen. */
    public static void startImageActivityOpenFile(Activity activity, String path) {
        Intent intent = new Intent(activity, ak.im.ui.activity.ImageActivity.class);
        intent.putExtra("image_uri", path);
        intent.putExtra("image_type", "file");
        activity.startActivity(intent);
    }

    /** Opens a web page inside the app (the web screen reads the address from "url"). */
    public static void startWebActivity(String url, Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.WebViewActivity");
        intent.putExtra("url", url);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startOutsideWeb(url, activity);
        }
    }

    /** Opens the link of a bot's menu in the in-app web screen. */
    public static void startWebActivityForBotMenu(String url, Activity activity) {
        startWebActivity(url, activity);
    }

    /** Opens the image picker for a purpose (such as "add_emoticon"); the picks come back as its result. */
    public static void startSelectImageActivity(ak.im.ui.activity.IBaseActivity host, String purpose) {
        startSelectImageActivity(host, purpose, 8);
    }

    /** Opens the image picker for a purpose, allowing at most maxNum images. */
    public static void startSelectImageActivity(ak.im.ui.activity.IBaseActivity host, String purpose, int maxNum) {
        Activity activity = host.getActivity();
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.ImageGridViewActivity");
        intent.putExtra("purpose", purpose);
        intent.putExtra("maxNum", maxNum);
        activity.startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    /** The request code of the image picker. */
    public static final int REQUEST_SELECT_IMAGE = 17;

    /** Opens the verification note screen for a contact request to the user; the result comes back with request code 50. */
    public static void addFriendByUser(User user, IBaseActivity activity) {
        if (user == null || activity == null) return;
        Intent intent = new Intent();
        intent.setClassName(activity.getContext(), "ak.im.ui.activity.TipsInputActivity");
        intent.putExtra("aim_user", user.getJID());
        intent.putExtra("ver_type", "add_friend_ver");
        activity.getActivity().startActivityForResult(intent, 50);
    }

    /** Sends a contact request to the user with the verification note (null for none). */
    public static void addUser(User user, String verify, boolean showToast) {
        if (user == null) return;
        try {
            UserManager.getInstance().createSubscriber(user.getJID(), user.getDisplayName(), verify);
        } catch (Exception e) {
            logException(e);
            if (showToast) Log.w(TAG, "contact request failed for " + user.getName());
        }
    }

    /** Whether the chat belongs to the user folder: pinned or added sessions do, excluded ones never. */
    public static boolean belongUserFolder(ak.im.module.UserFolderItem folder, ak.im.module.ChatHisBean bean) {
        if (folder == null || bean == null) return false;
        String id = bean.getSessionId();
        if (TextUtils.isEmpty(id)) id = SessionManager.getInstance().generateSessionID(bean.getWith());
        if (folder.getAddExcludedSession() != null && folder.getAddExcludedSession().contains(id)) return false;
        if (folder.getAddIncludedSession() != null && folder.getAddIncludedSession().contains(id)) return true;
        return folder.getAddPinnedSession() != null && folder.getAddPinnedSession().contains(id);
    }

    /** Opens the complaint screen. */
    public static void complaint(Context context) {
        Context ctx = context != null ? context : ContextBroadcaster.get();
        Intent intent = new Intent();
        intent.setClassName(ctx, "ak.im.ui.activity.ComplainActivity");
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Downloads the enterprise logo of the server into its local logo path. */
    public static void downloadServerIcon(String logo, String enterpriseId) {
        if (TextUtils.isEmpty(logo)) return;
        File target = new File(FileUtil.getServerLogoPath(logo));
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(logo).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) return;
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (java.io.InputStream in = conn.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "download logo failed for " + enterpriseId);
            target.delete();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The display names of the broadcast targets joined with commas. */
    public static String getBroadcastTargetName(java.util.List<String> aimUsers) {
        StringBuilder sb = new StringBuilder();
        if (aimUsers == null) return "";
        for (String name : aimUsers) {
            if (sb.length() > 0) sb.append(",");
            sb.append(broadcastTargetDisplayName(name));
        }
        return sb.toString();
    }

    /** One text view per broadcast target, for the wrapping target layout. */
    public static java.util.ArrayList<View> getBroadcastTargetNameList(java.util.List<String> aimUsers, Context context) {
        java.util.ArrayList<View> views = new java.util.ArrayList<>();
        if (aimUsers == null) return views;
        for (String name : aimUsers) {
            TextView tv = new TextView(context);
            tv.setText(broadcastTargetDisplayName(name));
            tv.setPadding(8, 4, 8, 4);
            views.add(tv);
        }
        return views;
    }

    /** The display name of one broadcast target, or the name itself when the user is unknown. */
    private static String broadcastTargetDisplayName(String name) {
        User u = UserManager.getInstance().getUserInfoByName(name);
        return u != null ? u.getDisplayName() : name;
    }

    /** An operation offered for a group member: its label and what it does. */
    public abstract static class GroupMemberOperation {
        private final String mName;

        public GroupMemberOperation(String name) {
            mName = name;
        }

        public String getmName() {
            return mName;
        }

        public abstract void doOperation();
    }

    /** The operations offered for a group member: show the member's details, and chat for members of the group. */
    public static java.util.List<GroupMemberOperation> getGroupMemberHandleItem(final ak.im.module.GroupUser member, final ak.im.module.Group group, final IBaseActivity activity, boolean isMember) {
        java.util.List<GroupMemberOperation> list = new java.util.ArrayList<>();
        final Context ctx = activity.getContext();
        list.add(new GroupMemberOperation(ResourceUtils.getString(ctx, R.string.friend_profile)) {
            @Override
            public void doOperation() {
                Intent intent = new Intent();
                intent.setClassName(ctx, "ak.im.ui.activity.UserInfoActivity");
                intent.putExtra("aim_user", member.getJID());
                intent.putExtra("group_simple_name", group.getSimpleName());
                ctx.startActivity(intent);
            }
        });
        if (isMember) {
            list.add(new GroupMemberOperation(ResourceUtils.getString(ctx, R.string.chat_btn)) {
                @Override
                public void doOperation() {
                    Intent intent = new Intent();
                    intent.setClassName(ctx, "ak.im.ui.activity.ChatActivity");
                    intent.putExtra("aim_user", member.getJID());
                    intent.putExtra("message.prop.chattype", "single");
                    ctx.startActivity(intent);
                }
            });
        }
        return list;
    }

    /** Asks for storage read and write permission again; emits whether both were granted. */
    public static Observable<Boolean> getRequestWriteAndReadPermissionsAgain(com.tbruyelle.rxpermissions2.RxPermissions rxPermissions) {
        return rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Asks for confirmation, then clears the local data and restarts the app from the launcher screen. */
    public static void handleExitProgress(final Activity activity, final IBaseActivity iBaseActivity, String message, final boolean clearData) {
        iBaseActivity.showAlertDialog(message, v -> {
            iBaseActivity.dismissAlertDialog();
            if (clearData) {
                activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().clear().apply();
            }
            Intent intent = new Intent();
            intent.setClassName(activity, "ak.im.ui.activity.AKeyLauncherActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    /** The items of the default unzip folder of the message. */
    public static java.util.List<ak.im.module.FolderPreviewItem> listFolderItem(ChatMessage message) {
        return listFolderItem(getUnzipFolderPath(message), message);
    }

    /** The files and folders directly inside the folder path, folders first, then by name. */
    public static java.util.List<ak.im.module.FolderPreviewItem> listFolderItem(String folderPath, ChatMessage message) {
        java.util.List<ak.im.module.FolderPreviewItem> list = new java.util.ArrayList<>();
        if (TextUtils.isEmpty(folderPath)) return list;
        File[] files = new File(folderPath).listFiles();
        if (files == null) return list;
        java.util.Arrays.sort(files, (a, b) -> {
            if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });
        for (File f : files) {
            ak.im.module.FolderPreviewItem item = new ak.im.module.FolderPreviewItem();
            item.setFileName(f.getName());
            item.setFilePath(f.getAbsolutePath());
            item.setFolder(f.isDirectory());
            item.setSize(f.isDirectory() ? 0 : f.length());
            item.setTimestamp(f.lastModified());
            if (message != null) item.setFrom(message.getFrom());
            list.add(item);
        }
        return list;
    }

    /** Opens a file of an unzipped folder with an app that can view it. */
    public static void openFileUnfied(Context context, String filePath, ChatMessage message) {
        File file = new File(filePath);
        if (!file.exists()) return;
        Uri uri = getUriByFileProvider(context, file);
        String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app opens " + file.getName());
        }
    }

    /** Starts the core service so a call push can be handled while the app is not running. */
    public static void startAKCoreServiceForVoip(Context context) {
        Intent intent = new Intent(context, AKCoreService.class);
        intent.putExtra("start_for_voip", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Opens the article list of the channel. */
    public static void startArticleListActivity(Activity activity, String channelName) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.ArticleListActivity");
        intent.putExtra("12CFF710F2357181", channelName);
        activity.startActivity(intent);
    }

    /** Opens one article of a channel. */
    public static void startArticleViewActivity(ak.im.module.IMMessage.ArticleMsgInfo info, Activity activity) {
        if (activity == null || info == null) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.ArticleViewActivity");
        intent.putExtra("article_info", info);
        activity.startActivity(intent);
    }

    /** Opens the chat with the bot; the session id and extras are optional. */
    public static void startBotChatActivity(Activity activity, String name, String sessionId, android.os.Bundle extras) {
        startChatOfType(activity, name, sessionId, extras, "bot");
    }

    /** Opens the list of bots. */
    public static void startBotListActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.BotListActivity");
        activity.startActivity(intent);
    }

    /** Opens the chat of the channel; the session id and extras are optional. */
    public static void startChannelChatActivity(Activity activity, String name, String sessionId, android.os.Bundle extras) {
        startChatOfType(activity, name, sessionId, extras, "channel");
    }

    /** Opens the chat screen with the peer and chat type given. */
    private static void startChatOfType(Activity activity, String name, String sessionId, android.os.Bundle extras, String chatType) {
        Context ctx = activity != null ? activity : ContextBroadcaster.get();
        Intent intent = new Intent();
        intent.setClassName(ctx, "ak.im.ui.activity.ChatActivity");
        intent.putExtra("aim_user", jidOfName(name));
        intent.putExtra("message.prop.chattype", chatType);
        if (!TextUtils.isEmpty(sessionId)) intent.putExtra("session_id", sessionId);
        if (extras != null) intent.putExtras(extras);
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Opens the list of channels. */
    public static void startChannelListActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.ChannelListActivity");
        activity.startActivity(intent);
    }

    /** Opens the preview of the photo taken, which sends it when confirmed (request 17, as the picker's preview). */
    public static void startImageChooseActivity(File photoFile, IBaseActivity activity, String purpose) {
        Intent intent = new Intent();
        intent.setClassName(activity.getContext(), "ak.im.ui.activity.ImageSelectPreviewActivity");
        if (photoFile != null) intent.putStringArrayListExtra("photodata", new java.util.ArrayList<>(java.util.Collections.singletonList(photoFile.getAbsolutePath())));
        if (purpose != null) intent.putExtra("purpose", purpose);
        activity.getActivity().startActivityForResult(intent, 17);
    }

    /** Opens the phone number input screen for the purpose given. */
    public static void startInputPhoneActivity(IBaseActivity activity, String purpose) {
        Intent intent = new Intent();
        intent.setClassName(activity.getContext(), "ak.im.ui.activity.InputPhoneActivity");
        intent.putExtra("purpose", purpose);
        activity.getActivity().startActivity(intent);
    }

    /** Opens the new broadcast screen for the users picked. */
    public static void startNewBroadcastActivity(Activity activity, java.util.ArrayList aimUsers) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.NewBroadcastActivity");
        intent.putStringArrayListExtra("aim_user_list", aimUsers);
        activity.startActivity(intent);
    }

    /** Opens the member picker of the group for the leak-prevention limit; forbidden names cannot be picked. */
    public static void startSelectGroupMembers4DLP(IBaseActivity activity, String groupSimpleName, java.util.ArrayList<String> forbiddenNames, int maxCount) {
        Intent intent = new Intent();
        intent.setClassName(activity.getContext(), "ak.im.ui.activity.UserListActivity");
        intent.putExtra("aim_group", groupSimpleName);
        intent.putExtra("purpose", "select_any_users");
        intent.putExtra("extra_data_source", "ds_group_members");
        intent.putStringArrayListExtra("forbidden_list", forbiddenNames);
        intent.putExtra("max_count", maxCount);
        activity.getActivity().startActivityForResult(intent, 16);
    }

    /** Opens the user picker; forbidden names cannot be picked. */
    public static void startSelectUserActivity(IBaseActivity activity, java.util.ArrayList<String> forbiddenNames, boolean single) {
        startSelectUserActivity(activity, forbiddenNames, single, single ? 1 : Integer.MAX_VALUE, null);
    }

    /** Opens the user picker with a limit on the count; forbidden names cannot be picked. */
    public static void startSelectUserActivity(IBaseActivity activity, java.util.ArrayList<String> forbiddenNames, boolean single, int maxCount, String purpose) {
        Intent intent = new Intent();
        intent.setClassName(activity.getContext(), "ak.im.ui.activity.UserListActivity");
        intent.putStringArrayListExtra("forbidden_list", forbiddenNames);
        intent.putExtra("single_select", single);
        intent.putExtra("max_count", maxCount);
        if (purpose != null) intent.putExtra("purpose", purpose);
        activity.getActivity().startActivityForResult(intent, 16);
    }

    /** Opens the video recorder. */
    public static void startVideoRecord(IBaseActivity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity.getContext(), "app.im.NewMediaRecordActivity");
        activity.getActivity().startActivityForResult(intent, 14);
    }

    /** Opens the report page in the in-app web screen. */
    public static void startWebActivityForReport(String url, Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.WebViewActivity");
        intent.putExtra("url", url);
        intent.putExtra("purpose", "report");
        activity.startActivity(intent);
    }

    /** Opens the recent chats to pick where the waiting messages are forwarded. */
    public static void toRecentChatListForTransmit(IBaseActivity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity.getContext(), "ak.im.ui.activity.RecentChatListActivity");
        intent.putExtra("purpose", "transmit");
        activity.getActivity().startActivity(intent);
    }

    /** Unzips the folder archive of the message into its default unzip folder. */
    public static int unzipFolderArchive(ChatMessage message) {
        if (message == null || message.getAttachment() == null) return -1;
        try {
            return unzipFolderArchive(message.getAttachment().getSrcUri(), getUnzipFolderPath(message), "");
        } catch (IOException e) {
            logException(e);
            return -1;
        }
    }

    /**
     * Unzips the archive, with its password if it has one, into the unzip folder of the message for
     * it; 0 on success, -1 when there is no archive. A missing or wrong password throws ("need
     * password", "Wrong Password").
     */
    public static int unzipFolderArchive(ChatMessage message, String archivePath, String pwd) throws IOException {
        return unzipFolderArchive(archivePath, getUnzipFolderPath(message, archivePath), pwd);
    }

    private static int unzipFolderArchive(String archivePath, String destPath, String pwd) throws IOException {
        if (TextUtils.isEmpty(archivePath) || !new File(archivePath).exists()) return -1;
        File dest = new File(destPath);
        if (!dest.exists() && !dest.mkdirs()) return -1;
        ZipUtil.unZipFile(archivePath, dest.getPath(), pwd);
        return 0;
    }

    private static final String BIOMETRIC_KEY_ALIAS = "app_biometric_passcode";
    private static final String KEY_BIOMETRIC_DATA = "biometric_passcode_data";
    private static final String KEY_BIOMETRIC_IV = "biometric_passcode_iv";

    private static javax.crypto.SecretKey biometricKey() throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        java.security.Key key = ks.getKey(BIOMETRIC_KEY_ALIAS, null);
        if (key instanceof javax.crypto.SecretKey) return (javax.crypto.SecretKey) key;
        javax.crypto.KeyGenerator gen = javax.crypto.KeyGenerator.getInstance(
                android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new android.security.keystore.KeyGenParameterSpec.Builder(BIOMETRIC_KEY_ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .build());
        return gen.generateKey();
    }

    /**
     * Keeps the passcode for biometric unlocking: a biometric check unlocks a key of the system's
     * key store, the passcode is encrypted with it and stored, and biometric unlocking is turned
     * on. The callback gets true once stored, false when the check fails or is cancelled.
     */
    public static void createBiometricData(androidx.fragment.app.FragmentActivity activity, String passcode,
                                           kotlin.jvm.functions.Function1 callback) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, biometricKey());
        androidx.biometric.BiometricPrompt prompt = new androidx.biometric.BiometricPrompt(activity,
                ContextCompat.getMainExecutor(activity), new androidx.biometric.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                Log.i(TAG, "createBiometricData error " + errorCode + "," + errString);
                if (callback != null) callback.invoke(false);
            }

            @Override
            public void onAuthenticationSucceeded(androidx.biometric.BiometricPrompt.AuthenticationResult result) {
                try {
                    javax.crypto.Cipher unlocked = result.getCryptoObject().getCipher();
                    byte[] data = unlocked.doFinal(passcode.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    AppConfigManager.getInstance().getMMKV().putString(KEY_BIOMETRIC_DATA, Base64.encodeToString(data, Base64.NO_WRAP));
                    AppConfigManager.getInstance().getMMKV().putString(KEY_BIOMETRIC_IV, Base64.encodeToString(unlocked.getIV(), Base64.NO_WRAP));
                    ak.im.sdk.manager.BiometricSettings.getInstance().setUserBiometric(true, true);
                    if (callback != null) callback.invoke(true);
                } catch (Exception e) {
                    logException(e);
                    if (callback != null) callback.invoke(false);
                }
            }
        });
        androidx.biometric.BiometricPrompt.PromptInfo info = new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.account_biometric_title))
                .setNegativeButtonText(activity.getString(android.R.string.cancel))
                .build();
        prompt.authenticate(info, new androidx.biometric.BiometricPrompt.CryptoObject(cipher));
    }

    /** An intent for one of the app's screens in ak.im.ui.activity, by its class name. */
    private static Intent screen(Context context, String simpleName) {
        return new Intent().setClassName(context, "ak.im.ui.activity." + simpleName);
    }

    /**
     * Opens the input of the SMS code for the purpose ("for_sign_up", "for_reset_pwd"); the code
     * request is the one AppConfigManager keeps.
     */
    public static void startInputSMSCodeActivity(IBaseActivity host, String purpose) {
        Activity activity = host.getActivity();
        activity.startActivity(screen(activity, "InputSMSCodeActivity").putExtra("purpose", purpose));
    }

    /** Opens the input of the new password for the purpose. */
    public static void startInputPasswordActivity(IBaseActivity host, String purpose) {
        Activity activity = host.getActivity();
        activity.startActivity(screen(activity, "InputPasswordActivity").putExtra("purpose", purpose));
    }

    /** Opens the input of the new account's profile (name and avatar) for the purpose. */
    public static void startInputProfilesActivity(IBaseActivity host, String purpose) {
        Activity activity = host.getActivity();
        activity.startActivity(screen(activity, "InputProfilesActivity").putExtra("purpose", purpose));
    }

    /** Opens the choice of server (enterprise) for the purpose, such as "scan_server". */
    public static void startChooseEnterpriseActivity(Activity activity, String purpose) {
        activity.startActivity(screen(activity, "ChooseEnterpriseActivity").putExtra("purpose", purpose));
    }

    /**
     * Shows the country as "name(+code)": from the given code, name and region, or with null from
     * the country configured.
     */
    public static void showCountryName(TextView view, String[] countryDate) {
        String code;
        String name;
        if (countryDate != null && countryDate.length >= 2 && !TextUtils.isEmpty(countryDate[0])) {
            code = countryDate[0];
            name = countryDate[1];
        } else {
            code = AppConfigManager.getInstance().getCountryCode();
            name = AppConfigManager.getInstance().getCountryName();
        }
        if (TextUtils.isEmpty(name)) name = ak.application.AKApplication.getCountryDate(code).get(0);
        view.setText(name + "(+" + digits(code) + ")");
    }

    /** The phone number as shown, its middle hidden, with the country of the number. */
    public static String newShowPhone(String phone, ak.im.module.CountryModel country) {
        String code = country == null ? AppConfigManager.getInstance().getCountryCode() : country.getCountryNumber();
        return showPhoneOfCode(phone, code);
    }

    /** As newShowPhone, the country given as [name, code, ...]. */
    public static String newShowPhone(String phone, java.util.List<String> country) {
        String code = country == null || country.size() < 2 ? AppConfigManager.getInstance().getCountryCode() : country.get(1);
        return showPhoneOfCode(phone, code);
    }

    private static String showPhoneOfCode(String phone, String code) {
        if (TextUtils.isEmpty(phone)) return "";
        String p = phone.startsWith("+") ? phone.substring(1) : phone;
        String cc = digits(code);
        if (!cc.isEmpty() && p.startsWith(cc + "-")) p = p.substring(cc.length() + 1);
        else if (!cc.isEmpty() && p.startsWith(cc) && phone.startsWith("+")) p = p.substring(cc.length());
        return getDisplayPhone(cc, p);
    }

    /**
     * Leaves the account from a screen: with a progress dialog, the account is logged out (its
     * data cleared, the password kept only when asked) and the screens close.
     */
    public static void securityExit(Activity activity, IBaseActivity host, boolean keepPassword) {
        if (host != null) host.showPGDialog(ResourceUtils.getString(activity, R.string.waiting));
        new task.ExitThread(activity, 8, keepPassword).start();
    }

    /** The passcode dialog, to set the passcode (type 1). */
    public static void showSecurityCodeDialog(Activity activity, int type) {
        showSecurityCodeDialog(activity, type, null, null);
    }

    public static void showSecurityCodeDialog(Activity activity, int type, kotlin.jvm.functions.Function1<Boolean, ?> callback) {
        showSecurityCodeDialog(activity, type, callback, null);
    }

    /**
     * The full-window passcode dialog. Type 1 sets a new passcode (entered twice); type 2 changes
     * it (the old one is checked, then the new one is set), 3 deletes it, 4 turns the night lock
     * to the pair's (enabled, time) and 5 turns biometric unlocking on, each after the passcode
     * is checked. The callback gets whether it went through.
     */
    public static void showSecurityCodeDialog(Activity activity, int type, kotlin.jvm.functions.Function1<Boolean, ?> callback,
                                              android.util.Pair nightClock) {
        if (!(activity instanceof ak.im.ui.activity.IBaseActivityProvider)) return;
        IBaseActivity host = ((ak.im.ui.activity.IBaseActivityProvider) activity).getIBaseActivity();
        View layout = activity.getLayoutInflater().inflate(R.layout.security_code_dialog, null);
        TextView tip = layout.findViewById(R.id.account_passcode_tip);
        View firstStep = layout.findViewById(R.id.account_passcode_first_step);
        View secondStep = layout.findViewById(R.id.account_passcode_second_step);
        im.ui.view.EditableTextView input = layout.findViewById(R.id.account_passcode_input);
        // The purposes of the watcher: 1 first entry, 3 change, 4 delete, 5 night lock, 6 biometrics.
        int purpose = type == 1 ? 1 : type + 1;
        input.setTag(R.id.security_purpose, purpose);
        tip.setText(type == 1 ? R.string.account_passcode_set_tip : R.string.account_passcode_verify_tip);
        kotlin.jvm.functions.Function2<Integer, String, kotlin.Unit> onVerified = (step, token) -> {
            // The old passcode was right: the new one is set with the token of the check.
            input.setTag(R.id.security_token, token);
            input.setTag(R.id.security_purpose, 1);
            tip.setText(R.string.account_passcode_new_tip);
            input.setText("");
            return kotlin.Unit.INSTANCE;
        };
        input.addTextChangedListener(new GardeRexUtils$PasscodeTextWatcher(input, tip, activity, firstStep, secondStep,
                host, type, callback, onVerified, nightClock));
        layout.findViewById(R.id.account_passcode_cancel).setOnClickListener(v -> {
            host.dismissFullWindowDialog();
            if (callback != null) callback.invoke(false);
        });
        host.showFullWindowDialog(layout);
    }

    /**
     * Asks for the fingerprint or face; the callback hears the outcome. With a crypto object, a
     * success unlocks it for the callback.
     */
    public static void verifyBiometric(androidx.fragment.app.FragmentActivity activity,
                                       androidx.biometric.BiometricPrompt.CryptoObject cryptoObject,
                                       androidx.biometric.BiometricPrompt.AuthenticationCallback callback) {
        androidx.biometric.BiometricPrompt prompt = new androidx.biometric.BiometricPrompt(activity,
                ContextCompat.getMainExecutor(activity), callback);
        androidx.biometric.BiometricPrompt.PromptInfo info = new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.account_biometric_title))
                .setNegativeButtonText(activity.getString(android.R.string.cancel))
                .build();
        if (cryptoObject != null) prompt.authenticate(info, cryptoObject);
        else prompt.authenticate(info);
    }

    /**
     * Changes the night lock (on over nightData's time range, or off) after a code sent to the
     * security phone is entered; the callback gets the server's answer, or null when the call
     * failed.
     */
    public static void brokeUserNightClock(Activity activity,
                                           kotlin.jvm.functions.Function1<com.asim.protobuf.Garderex.UserNightLockSetResponse, ?> callback,
                                           String nightData, boolean enable) {
        if (!(activity instanceof ak.im.ui.activity.IBaseActivityProvider)) return;
        IBaseActivity host = ((ak.im.ui.activity.IBaseActivityProvider) activity).getIBaseActivity();
        String phone = ak.im.sdk.manager.BiometricSettings.getInstance().getSecurityPhone();
        if (TextUtils.isEmpty(phone)) {
            host.showToast(activity.getString(R.string.account_mfa_no_phone));
            return;
        }
        // The security phone is kept as "code-number" (or as the number alone).
        int dash = phone.indexOf('-');
        com.asim.protobuf.Garderex.MFAInfo mfaInfo = com.asim.protobuf.Garderex.MFAInfo.newBuilder()
                .setMfaType(com.asim.protobuf.Garderex.MFAType.MFA_PHONE)
                .setCcc(dash > 0 ? digits(phone.substring(0, dash)) : AppConfigManager.getInstance().getCountryCode())
                .setNn(dash > 0 ? phone.substring(dash + 1) : phone)
                .build();
        View layout = activity.getLayoutInflater().inflate(R.layout.mfa_code_dialog, null);
        TextView target = layout.findViewById(R.id.account_mfa_target);
        target.setText(getDisplayPhone(mfaInfo.getCcc(), mfaInfo.getNn()));
        View sendStep = layout.findViewById(R.id.account_mfa_send_step);
        View verifyStep = layout.findViewById(R.id.account_mfa_verify_step);
        TextView sentTo = layout.findViewById(R.id.account_mfa_sent_to);
        im.ui.view.EditableTextView codeInput = layout.findViewById(R.id.account_mfa_code);
        im.ui.view.CountDownTextView countDown = layout.findViewById(R.id.account_mfa_countdown);
        countDown.setRetryText(activity.getString(R.string.account_mfa_retry));
        codeInput.addTextChangedListener(new MfaCodeWatcher(codeInput, host, activity, enable, nightData, callback));
        View.OnClickListener send = v -> {
            host.showPGDialog(activity.getString(R.string.waiting));
            ak.im.sdk.manager.UserManager.getInstance().sendMfaCode(com.asim.protobuf.Garderex.MFAScene.MFA_NIGHT_LOCK_OFF)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new GardeRexUtils$MfaSendCodeObserver(host, sentTo, mfaInfo, codeInput, sendStep, verifyStep, countDown, activity));
        };
        layout.findViewById(R.id.account_mfa_send).setOnClickListener(send);
        countDown.setOnClickListener(send);
        layout.findViewById(R.id.account_mfa_cancel).setOnClickListener(v -> host.dismissFullWindowDialog());
        host.showFullWindowDialog(layout);
    }

    /** Has the system run the connectivity job (a new login when the connection dropped) whenever the network is there. */
    public static void startJobService(ak.im.ui.activity.IBaseActivity activity) {
        Context c = activity == null || activity.getActivity() == null ? ContextBroadcaster.get() : activity.getActivity();
        if (c == null) return;
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        android.app.job.JobInfo job = new android.app.job.JobInfo.Builder(ak.im.service.ConnectivityJobService.JOB_ID,
                new android.content.ComponentName(c, ak.im.service.ConnectivityJobService.class))
                .setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .build();
        scheduler.schedule(job);
    }

    /** Cancels the connectivity job. */
    public static void cancelConnectivityJobScheduler() {
        Context c = ContextBroadcaster.get();
        android.app.job.JobScheduler scheduler = c == null ? null : (android.app.job.JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(ak.im.service.ConnectivityJobService.JOB_ID);
    }
    /** Opens the profile of the user: one's own profile for oneself, else the user's. */
    public static void startUserInfoActivity(Context context, String jid) {
        if (context == null || TextUtils.isEmpty(jid)) return;
        Intent intent = new Intent();
        if (UserManager.getInstance().isUserMebyJID(jid)) {
            intent.setClassName(context, "ak.im.ui.activity.ProfileActivity");
        } else {
            intent.setClassName(context, "ak.im.ui.activity.UserInfoActivity");
            intent.putExtra("aim_user", jid);
        }
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the profile of a group member, as seen from the group (groupMode 1). */
    public static void startUserInfoActivity(Context context, String jid, int groupMode, String groupSimpleName) {
        if (context == null || TextUtils.isEmpty(jid)) return;
        if (UserManager.getInstance().isUserMebyJID(jid)) {
            startUserInfoActivity(context, jid);
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, "ak.im.ui.activity.UserInfoActivity");
        intent.putExtra("aim_user", jid);
        intent.putExtra("group_mode", groupMode);
        intent.putExtra("group_name_key", groupSimpleName);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the chat with a user ("single", "feedback"), a group ("group", with its name) or the
     * unstable chat with a user ("unstable", with the key of that chat when one is open). The
     * extras, if any, travel with the intent.
     */
    public static void startChatActivity(Activity activity, String with, String unstableKey, String chatType, android.os.Bundle extras) {
        Context ctx = activity != null ? activity : ContextBroadcaster.get();
        if (ctx == null || TextUtils.isEmpty(with)) return;
        Intent intent = new Intent();
        if ("group".equals(chatType)) {
            intent.setClassName(ctx, "ak.im.ui.activity.GroupChatActivity");
            intent.putExtra("aim_group", with);
        } else if ("unstable".equals(chatType)) {
            intent.setClassName(ctx, "ak.im.ui.activity.NewUnStableChatActivity");
            intent.putExtra("aim_user", with);
            if (unstableKey != null) intent.putExtra("unstable.key", unstableKey);
        } else {
            intent.setClassName(ctx, "ak.im.ui.activity.ChatActivity");
            intent.putExtra("aim_user", with);
        }
        intent.putExtra("message.prop.chattype", chatType == null ? "single" : chatType);
        if (extras != null) intent.putExtras(extras);
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Brings the main screen back to the front, closing the screens above it. */
    public static void switchToMainActivity(Activity activity) {
        Context ctx = activity != null ? activity : ContextBroadcaster.get();
        if (ctx == null) return;
        Intent intent = new Intent();
        intent.setClassName(ctx, "ak.im.ui.activity.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Asks for the note of a friend request to the user. The activity gets the note back with
     * request code 51 when a request to the user is already waiting, else 50.
     */
    public static void addFriend(User user, Activity activity) {
        if (user == null || activity == null) return;
        boolean waiting = false;
        org.jivesoftware.smack.roster.Roster roster = XMPPConnectionManager.getInstance().getRoster();
        if (roster != null) {
            for (org.jivesoftware.smack.roster.RosterEntry entry : roster.getEntries()) {
                if (entry.getJid().toString().equals(user.getJID()) && entry.isSubscriptionPending()) {
                    waiting = true;
                    break;
                }
            }
        }
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.TipsInputActivity");
        intent.putExtra("aim_user", user.getJID());
        activity.startActivityForResult(intent, waiting ? 51 : 50);
    }

    /**
     * Notes that a friend request went to the user without asking first: the user is marked as
     * asked, the contact screens are told when notifyContacts, and the user is told when showHint.
     */
    public static void generateAutoAddFriendSub(String username, boolean notifyContacts, boolean showHint, IBaseActivity host) {
        User user = UserManager.getInstance().getUserInfoByName(username);
        if (user != null) user.setContacFriend(app.im.BroadcastActions.CONTACT_FRIEND_REQUESTED);
        if (notifyContacts && ContextBroadcaster.get() != null) {
            ContextBroadcaster.get().sendBroadcast(new Intent(app.im.BroadcastActions.ACTION_CONTACTS_CHANGED));
        }
        if (showHint && host != null) host.showToast(R.string.friend_request_sent);
    }

    /**
     * Asks whether a call needs the approval of the server's administrators, then goes on with the
     * answer (true once an approval was granted). The server sets no approval for calls, so the
     * call goes on unapproved.
     */
    public static void checkBackendPermission(Activity activity, View anchor, kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> onResult) {
        if (onResult != null) onResult.invoke(false);
    }

    /**
     * Sends what another app (or this one, such as a QR code image) shares: the stream or text of
     * the intent goes to the chosen chats through the recent-chat picker.
     */
    public static void handleOutsideIntent(Intent intent, Activity activity) {
        if (intent == null || activity == null) return;
        Intent pick = new Intent(intent);
        pick.setClassName(activity, "ak.im.ui.activity.RecentChatListActivity");
        pick.putExtra("purpose", "outside_send");
        activity.startActivity(pick);
    }

    /**
     * Checks the names (a JSON array of texts) against the server's forbidden words before they are
     * set in the category (such as "mx_userNickname"); the result (true when a name breaks them)
     * comes back on the main thread while the screen lives.
     */
    public static void checkNickName(com.uber.autodispose.AutoDisposeConverter<Boolean> lifecycle, com.uber.autodispose.AutoDisposeConverter<Boolean> unused,
                                     com.alibaba.fastjson.JSONArray names, String category, Object owner, boolean showProgress,
                                     kotlin.jvm.functions.Function1<? super Boolean, ?> onResult) {
        Observable.fromCallable(() -> {
            if (names == null) return false;
            for (Object n : names) {
                if (n != null && AppConfigManager.getInstance().checkSensitive(n.toString())) return true;
            }
            return false;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(lifecycle)
                .subscribe(failed -> { if (onResult != null) onResult.invoke(failed); }, GardeRexUtils::logRXException);
    }

    /**
     * Starts a call: with a target, a video (or voice) call to that user once the permissions are
     * granted; without one, the picker of the people for a video (or voice) conference, and for a
     * group (its simple name), the picker of its members for the group's conference. fromChat tells that the call starts from the chat with the target.
     */
    public static void prepareAVCall(Activity activity, String target, boolean video, boolean fromChat) {
        if (activity == null) return;
        boolean group = !TextUtils.isEmpty(target) && ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(target) != null;
        if (TextUtils.isEmpty(target) || group) {
            Intent intent = new Intent();
            intent.setClassName(activity, "ak.im.ui.activity.UserListActivity");
            intent.putExtra("purpose", "voip_call");
            intent.putExtra("is_video", video);
            if (group) intent.putExtra("aim_group", target);
            activity.startActivity(intent);
            return;
        }
        if (!(activity instanceof ak.im.ui.activity.ActivitySupport)) return;
        String name = StringUtils.getUserNameByJid(target);
        User user = UserManager.getInstance().getUserInfoByName(name);
        if (user == null) user = new User(name, jidOfName(name));
        // The call helper is looked up by name: it comes with the call screens.
        try {
            Object helper = Class.forName("ak.im.utils.P2pCallHelper")
                    .getConstructor(ak.im.ui.activity.IBaseActivity.class, User.class, int.class)
                    .newInstance(((ak.im.ui.activity.ActivitySupport) activity).getIBaseActivity(), user, video ? 2 : 1);
            helper.getClass().getMethod("makeCall").invoke(helper);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "calls are not available: " + e);
        }
    }

    /**
     * Asks to confirm, then ends the friendship with the user: the roster entry is removed on the
     * server, the user becomes a stranger here, UserDeletedEvent tells the screens and the user's
     * open profile closes.
     */
    public static void deleteOneFriend(User user, IBaseActivity host) {
        if (user == null || host == null) return;
        host.showAlertDialog(ResourceUtils.getString(host.getContext(), R.string.delete_friend_confirm, user.getDisplayName()), v -> {
            host.dismissAlertDialog();
            Observable.fromCallable(() -> UserManager.getInstance().deleteFriend(user.getJID()))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(done -> {
                        if (done) {
                            EventBusUtils.sendEvent(new event.UserDeletedEvent(user));
                            Intent close = new Intent(app.im.BroadcastActions.ACTION_CLOSE_USER_INFO);
                            close.putExtra("aim_user", user.getJID());
                            host.getContext().sendBroadcast(close);
                        } else {
                            host.showToast(R.string.delete_friend_failed);
                        }
                    }, e -> {
                        logRXException(e);
                        host.showToast(R.string.delete_friend_failed);
                    });
        });
    }

    /** Opens the complaint about a user ("user") or a group ("mucroom") with this id. */
    public static void complaintUser(Activity activity, String id, String target) {
        complaintUser(activity, id, target, true);
    }

    /** As {@link #complaintUser(Activity, String, String)}; needCheck looks up earlier complaints first. */
    public static void complaintUser(Activity activity, String id, String target, boolean needCheck) {
        if (activity == null || TextUtils.isEmpty(id)) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.ComplainActivity");
        intent.putExtra("id", id);
        intent.putExtra("target", target);
        intent.putExtra("need_check", needCheck);
        activity.startActivity(intent);
    }

    /** Puts the message aside and opens the picker of the chats to forward it to. */
    public static void prepareTransmitMsg(ChatMessage message, Activity activity) {
        if (message == null || activity == null) return;
        ak.im.sdk.manager.MessageManager.addOneMsgIntoTmp(message);
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.RecentChatListActivity");
        intent.putExtra("purpose", "dHJhbnNtaXQtbmV3LW1zZw==");
        intent.putExtra("message.im.key", message.getUniqueId());
        activity.startActivity(intent);
    }

    /** Request code of the crop screen's result. */
    public static final int REQUEST_CROP_IMAGE = 5;

    /**
     * Asks where the new picture comes from: the gallery (result REQUEST_PICK_IMAGE) or the camera,
     * into the app's temporary picture (result REQUEST_CAPTURE_IMAGE).
     */
    public static void showDialogChooseImage(IBaseActivity host) {
        if (host == null || host.getActivity() == null) return;
        Activity activity = host.getActivity();
        String[] choices = {
                ResourceUtils.getString(activity, R.string.choose_image_gallery),
                ResourceUtils.getString(activity, R.string.choose_image_camera)};
        new AlertDialog.Builder(activity)
                .setItems(choices, (dialog, which) -> {
                    ak.application.AKApplication.isPickingImage = true;
                    if (which == 0) {
                        pickImage(activity);
                    } else {
                        captureImage(activity, new File(AppConfigManager.getInstance().getTempPic()), host);
                    }
                })
                .show();
    }

    /** Crops the picture (a square) into out; the result comes back with REQUEST_CROP_IMAGE. */
    public static void crop(Uri source, Uri out, IBaseActivity host) {
        if (source == null || host == null || host.getActivity() == null) return;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", THUMB_MAX_SIDE * 2);
        intent.putExtra("outputY", THUMB_MAX_SIDE * 2);
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            host.getActivity().startActivityForResult(intent, REQUEST_CROP_IMAGE);
        } catch (ActivityNotFoundException e) {
            ak.application.AKApplication.isPickingImage = false;
            host.showToast(R.string.utils_no_app);
        }
    }

    /** Opens the editor of one's organisation, department and duty for the purpose. */
    public static void startOrgEditActivity(String purpose, Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.OrganizationEditActivity");
        intent.putExtra("purpose", purpose);
        activity.startActivity(intent);
    }

    /** Opens the editor of one's labels. */
    public static void startLabelActivity(IBaseActivity host) {
        if (host == null || host.getActivity() == null) return;
        Intent intent = new Intent();
        intent.setClassName(host.getActivity(), "ak.im.ui.activity.LabelActivity");
        host.getActivity().startActivity(intent);
    }

    /**
     * Long press on a row of the group's member list: the owner or a manager bans the member from
     * speaking in the group, or lifts the ban, once confirmed.
     */
    public static boolean handleGroupMemberLongClick(View nameView, ak.im.module.Group group, IBaseActivity host) {
        if (nameView == null || group == null || host == null) return false;
        Object tag = nameView.getTag(-835572091);
        if (!(tag instanceof ak.im.module.GroupUser)) return false;
        ak.im.module.GroupUser member = (ak.im.module.GroupUser) tag;
        String name = member.getName();
        String me = AppConfigManager.getInstance().getUsername();
        if (TextUtils.isEmpty(name) || name.equals(me) || !group.isOwnerOrManager(me) || group.isOwner(name)) return false;
        boolean banned = group.isMemberBanSpeak(name);
        String message = ResourceUtils.getString(host.getContext(), banned ? R.string.groups_cancel_ban_speak_q : R.string.groups_ban_speak_q,
                member.getDisplayName());
        host.showAlertDialog(message, v -> {
            host.dismissAlertDialog();
            java.util.List<String> names = new java.util.ArrayList<>(group.getBanSpeakMembers());
            if (banned) names.remove(name);
            else names.add(name);
            host.showPGDialog(null, host.getContext().getString(R.string.please_wait));
            ak.im.sdk.manager.GroupManager.getInstance()
                    .updateGroupInfoToServerWithRx(group, new String[]{"ban_speak_members"}, new String[]{TextUtils.join(",", names)})
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new BanSpeakObserver(host, banned, group, member));
        });
        return true;
    }

    /**
     * Opens the picker of the approvers of the next level (the approval chain of the organisation)
     * after curUser was picked at the level before; the picks come back with the request code.
     */
    public static void start61SuoSelectUserActivity(IBaseActivity host, String groupSimpleName, int requestCode, boolean radioMode,
                                                    String level, String curUser) {
        if (host == null || host.getActivity() == null) return;
        Intent intent = new Intent();
        intent.setClassName(host.getActivity(), "ak.im.ui.activity.UserListActivity");
        intent.putExtra("purpose", "select_any_users");
        intent.putExtra("is_61_suo", true);
        intent.putExtra("key_61_suo_level", level);
        intent.putExtra("key_61_suo_cur_user", curUser);
        intent.putExtra("radioMode", radioMode);
        if (groupSimpleName != null) intent.putExtra("aim_group", groupSimpleName);
        host.getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Blocks the user (or lifts the block); on success done is told whether the user is blocked
     * now, else the user sees why it failed.
     */
    public static void changeUserBlockStatus(boolean block, IBaseActivity host, User user,
                                             com.uber.autodispose.AutoDisposeConverter<com.asim.protobuf.Garderex.ChangeBlockUserResponse> lifecycle,
                                             kotlin.jvm.functions.Function1<? super Boolean, ?> done) {
        if (user == null || host == null) return;
        Observable<com.asim.protobuf.Garderex.ChangeBlockUserResponse> call = block
                ? UserManager.getInstance().blockUser(java.util.Collections.singletonList(user.getName()))
                : UserManager.getInstance().cancelBlockUser(user.getName());
        call.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .as(lifecycle)
                .subscribe(r -> {
                    if (r.getResult().getReturnCode() == 0) {
                        EventBusUtils.sendEvent(new app.event.BlockUsersChangedEvent());
                        if (done != null) done.invoke(block);
                    } else {
                        host.showToast(r.getResult().getDescription());
                    }
                }, e -> {
                    logRXException(e);
                    host.showToast(R.string.block_change_failed);
                });
    }

    /** Sends the user's contact card: the card is made and the chats to send it to are picked. */
    public static void sendCard(IBaseActivity host, User user) {
        if (host == null || user == null || host.getActivity() == null) return;
        ak.im.module.ChatMessageBuilder b = ak.im.sdk.manager.MessageManager.generateDefaultCardMessageBuilder(user.getName(), user.getJID());
        b.setCardType("single");
        b.setCardNickname(user.getDisplayNickName());
        b.setCardAKeyID(user.getAkeyId());
        b.setCardAvatarUrl(user.getHeadImgThumb());
        prepareTransmitMsg(ak.im.sdk.manager.MessageManager.generateOneCardMessage(b), host.getActivity());
    }


    /** After a login made for feedback, opens the feedback chat with the operator. */
    public static void checkReportAfterLogin(IBaseActivity host, boolean fromJump) {
        if (host == null || host.getActivity() == null) return;
        AppConfigManager config = AppConfigManager.getInstance();
        if (!config.isLoginByFeedBack() || !config.supportFeedback()) return;
        String operator = config.getFeedbackOperator();
        if (TextUtils.isEmpty(operator)) {
            Log.w(TAG, "no feedback operator, from jump:" + fromJump);
            return;
        }
        startFeedBackActivity(host.getActivity(), operator, null, null);
        if (fromJump) host.getActivity().finish();
    }

    /** Opens the video meeting screen, used in place of a direct video call. */
    public static void delBritVideoMeeting(Context context) {
        if (context == null) return;
        Intent intent = new Intent();
        intent.setClassName(context, "ak.im.ui.activity.VideoMeetingActivity");
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e);
        }
    }

    /** Tells the group that it is destroyed, when it is, and then leaves it. */
    public static void destroyGroup(String groupName, boolean isDestroyGroup) {
        if (TextUtils.isEmpty(groupName)) return;
        ak.im.module.Group group = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(
                ak.im.sdk.manager.GroupManager.getInstance().getSimpleNameByGroupname(groupName));
        if (isDestroyGroup) {
            ak.im.sdk.manager.MessageManager.sendCtrlMessage(groupName, "destroy_group", groupName, "group");
        }
        String result = null;
        try {
            result = ak.im.sdk.manager.GroupManager.getInstance().quitFromExistGroup(groupName);
        } catch (Exception e) {
            logException(e);
        }
        if (group != null) ak.im.sdk.manager.GroupManager.getInstance().handleExitGroupResult(group, result);
    }

    /** Asks for confirmation, then removes all messages of the group's chat. */
    public static void destroyGroupAllMsgs(IBaseActivity host, ak.im.module.Group group) {
        if (host == null || group == null) return;
        host.showAlertDialog(group.getNickName(), host.getActivity().getString(R.string.delete_all_message), v -> {
            ak.im.sdk.manager.MessageManager.getInstance().deleteSessionMessage(group.getName(), false);
        });
    }

    /** Adds the user to, or takes the user off, the group's special attention list. */
    public static void doAddOrCancelSpecialAttentionOperation(java.util.List<ak.im.module.AKeyMenuOperation> list, User user, Activity activity, ak.im.module.Group group) {
        if (user == null || group == null) return;
        java.util.ArrayList<String> attention = group.getAttentionMembers();
        if (attention != null && attention.contains(user.getName())) {
            ak.im.sdk.manager.GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(group, user.getName(), TAG);
        } else {
            ak.im.sdk.manager.GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, user.getName(), TAG);
        }
        Log.i(TAG, "special attention changed from " + activity + ", menu size:" + (list == null ? 0 : list.size()));
    }

    /** Forwards an article to the chat and closes the picker. */
    public static void doTransmitArticle(ak.im.module.IMMessage.ArticleMsgInfo info, String with, Activity activity, String chatType) {
        if (info == null || TextUtils.isEmpty(with)) return;
        ChatMessage m = ak.im.sdk.manager.MessageManager.getInstance().generateOneArticleMessage(info, chatType, with);
        doTransmitMsg(m, with, activity, chatType, true);
    }

    /** Forwards one message to the chat; the picker closes unless it is kept open. */
    public static void doTransmitMsg(ak.im.module.IMMessage message, String with, Activity activity, String chatType, boolean finish) {
        if (message == null || TextUtils.isEmpty(with)) return;
        java.util.ArrayList<Object> targets = new java.util.ArrayList<>();
        targets.add(with);
        ak.im.sdk.manager.MessageManager.getInstance().newTransform(activity, java.util.Collections.singletonList(message), null, null, targets, false);
        Log.i(TAG, "transmit to " + chatType + ":" + with);
        if (finish && activity != null) activity.finish();
    }

    /** Forwards the messages waiting for transmission to the chat. */
    public static void doTransmitMessages(java.util.List<ChatMessage> messages, String with, IBaseActivity host, String chatType) {
        if (messages == null || messages.isEmpty() || TextUtils.isEmpty(with)) return;
        java.util.ArrayList<Object> targets = new java.util.ArrayList<>();
        targets.add(with);
        ak.im.sdk.manager.MessageManager.getInstance().newTransform(host.getActivity(), messages, null, null, targets, true, false, true, chatType);
        host.getActivity().finish();
    }

    /** Writes the review's details to a CSV file and offers to share it. */
    public static void exportCSV(ak.im.module.Group group, com.asim.protobuf.Garderex.MucReviewInfo reviewInfo, IBaseActivity host) {
        if (group == null || reviewInfo == null || host == null) return;
        File file = new File(ak.im.utils.FileUtil.getGlobalCachePath(), group.getSimpleName() + "_review.csv");
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            w.println("group,review");
            w.println("\"" + String.valueOf(group.getNickName()).replace("\"", "\"\"") + "\",\""
                    + reviewInfo.toString().replace("\"", "\"\"") + "\"");
        } catch (java.io.IOException e) {
            logException(e);
            host.showToast(e.getMessage());
            return;
        }
        shareToPhone(file.getAbsolutePath(), host.getActivity());
    }

    /** Makes the text message that another app shared through the intent. */
    public static ChatMessage generateAKShareMsgByIntent(String with, String chatType, Intent intent) {
        ChatMessage m = new ChatMessage();
        m.setUniqueId(java.util.UUID.randomUUID().toString());
        m.setFrom(UserManager.getInstance().getUserMe() == null ? null : UserManager.getInstance().getUserMe().getJID());
        m.setWith(with);
        m.setChatType(chatType);
        m.setType("text");
        m.setDir("send");
        m.setTime(String.valueOf(System.currentTimeMillis()));
        m.setContent(parseOuterActionData(intent));
        return m;
    }

    /** Handles the result of a card lookup: opens the user's page or shows why it failed. */
    public static io.reactivex.Observer<Object> generateUGCHandleSubscriber(IBaseActivity host, Activity activity, boolean finish, Runnable done) {
        return new rx.RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
                if (o instanceof User) {
                    Intent intent = new Intent();
                    intent.setClassName(activity, "ak.im.ui.activity.UserInfoActivity");
                    intent.putExtra("aim_user", ((User) o).getJID());
                    activity.startActivity(intent);
                } else if (o instanceof ak.im.module.Group) {
                    Intent intent = new Intent();
                    intent.setClassName(activity, "ak.im.ui.activity.GroupPreviewActivity");
                    intent.putExtra("aim_group", ((ak.im.module.Group) o).getSimpleName());
                    activity.startActivity(intent);
                }
                if (finish) activity.finish();
                if (done != null) done.run();
            }

            @Override
            public void onError(Throwable e) {
                logRXException(e);
                host.showToast(e.getMessage());
            }
        };
    }

    /** Passes what another app shared to the chat picker. */
    public static void handleAKShareIntent(Intent shareIntent, Activity activity) {
        if (shareIntent == null || activity == null) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.RecentChatListActivity");
        intent.putExtra("purpose", "me.chatbot.ak_share_action");
        intent.putExtra("ak-data", parseOuterActionData(shareIntent));
        activity.startActivity(intent);
    }

    /** Opens the link a browser handed over, in the app when allowed, otherwise outside. */
    public static void handleBrowserOpenEvent(Intent intent, boolean inApp, Activity activity) {
        if (intent == null || intent.getData() == null) return;
        String url = intent.getData().toString();
        if (inApp) {
            startWebActivity(url, activity);
        } else {
            startOutsideWeb(url, activity);
        }
    }

    /** Opens the new-group picker over this group's members, less the user. */
    public static void handleCopyGroupClick(ak.im.module.Group group, IBaseActivity host) {
        if (group == null || host == null) return;
        Intent intent = new Intent();
        intent.setClassName(host.getActivity(), "ak.im.ui.activity.UserListActivity");
        intent.putExtra("purpose", "create_group");
        intent.putExtra("select_a_group_from_more", true);
        intent.putExtra("aim_group", group.getSimpleName());
        intent.putExtra("extra_data_source", "ds_group_members");
        intent.putExtra("extra_remove_me", true);
        host.getActivity().startActivity(intent);
    }

    /** Opens the file picker for sending files to the target. */
    public static void handleFileSendAction(IBaseActivity host, String target) {
        if (host == null) return;
        if (!AppConfigManager.getInstance().isSupportFileSend()) {
            host.showToast(R.string.forbidden_send_file);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (target != null) intent.putExtra("aim_user", target);
        host.getActivity().startActivityForResult(intent, 6);
    }

    /** Sends the card to the users picked on the selection screen. */
    public static void handleSelectUsers(IBaseActivity host, Intent data, Object extra) {
        if (host == null || data == null) return;
        java.util.ArrayList<String> users = data.getStringArrayListExtra("aim_user_list");
        if (users == null || users.isEmpty()) return;
        if (extra instanceof ChatMessage) {
            java.util.ArrayList<Object> targets = new java.util.ArrayList<>(users);
            ak.im.sdk.manager.MessageManager.getInstance().newTransform(host.getActivity(), java.util.Collections.singletonList(extra), null, null, targets, false);
        } else {
            Log.i(TAG, "selected users:" + users.size());
        }
    }

    /** Opens the burn-after-reading message on its own screen. */
    public static void openBurnMessage(Activity activity, ChatMessage message) {
        if (activity == null || message == null) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.BurnMsgViewActivity");
        intent.putExtra("message.prop.type.chat", message);
        activity.startActivity(intent);
    }

    /** Reads the data another app put into its share intent. */
    public static String parseOuterActionData(Intent intent) {
        if (intent == null) return null;
        String data = intent.getStringExtra("ak-data");
        if (data == null) data = intent.getStringExtra(Intent.EXTRA_TEXT);
        return data;
    }

    /** Looks up the user or group a card points to. */
    public static Observable<Object> recogniseCardInfo(ak.im.module.IMMessage.CardInfo cardInfo, IBaseActivity host) {
        return Observable.fromCallable(() -> {
            if ("group".equals(cardInfo.cardType)) {
                ak.im.module.Group g = ak.im.sdk.manager.GroupManager.getInstance().getGroupBySimpleName(cardInfo.name);
                if (g == null && "success".equals(ak.im.sdk.manager.GroupManager.getInstance().queryGroupInfoRx(cardInfo.name).blockingFirst())) {
                    g = ak.im.sdk.manager.GroupManager.getInstance().getOneGroupFromTempGroup(cardInfo.name); // one the account is not in
                }
                if (g == null) throw new IllegalStateException(cardInfo.nickname);
                return g;
            }
            User u = UserManager.getInstance().getUserInfoByName(cardInfo.name, true, false);
            if (u == null) throw new IllegalStateException(cardInfo.nickname);
            return u;
        });
    }

    /** Handles a recognised QR code, or the picture at that path that holds one: a link opens, anything else is shown. */
    public static void recogniseQRCode(String result, IBaseActivity host, Object caller) {
        if (host == null) return;
        Bitmap image = result != null && new File(result).isFile() ? BitmapFactory.decodeFile(result) : null;
        if (image != null) result = decodeQRCode(image); // a chat image: the text of the code it holds
        if (TextUtils.isEmpty(result)) {
            host.showToast(R.string.only_a_qr_img_for_scan);
            return;
        }
        if (result.startsWith("http://") || result.startsWith("https://")) {
            startWebActivity(result, host.getActivity());
        } else {
            host.showAlertDialog(result, v -> { });
        }
    }

    /** The text of the QR code in the picture; null when it holds none. */
    private static String decodeQRCode(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** Copies the message's downloaded file into the download folder. */
    public static void saveAsMsgAttachment(ChatMessage message) {
        if (message == null || message.getAttachment() == null) return;
        String src = message.getAttachment().getSrcUri();
        if (TextUtils.isEmpty(src) || !new File(src).exists()) {
            showToast(R.string.media_file_does_not_exist);
            return;
        }
        File dir = new File(ak.im.utils.FileUtil.getDownloadPath(app.im.ContextBroadcaster.get()));
        if (!dir.exists() && !dir.mkdirs()) return;
        String saved = new File(dir, new File(src).getName()).getAbsolutePath();
        boolean ok = ak.im.utils.FileUtil.copyFile(src, saved);
        if (ok) {
            ak.im.sdk.manager.DownloadFileManager.getInstance().addDownloadRecord(message.getUniqueId(), new File(src).getName(), message.getAttachment().getFileUrl(), saved);
        }
        showToast(ok ? dir.getAbsolutePath() : src);
    }

    /** Sends what another app shared to the chat and closes the picker. */
    public static void sendAKShareContent(Activity activity, String with, String chatType, Intent intent) {
        ChatMessage m = generateAKShareMsgByIntent(with, chatType, intent);
        doTransmitMsg(m, with, activity, chatType, true);
    }

    /** Sends a file or text shared from outside the app to the chat. */
    public static void sendAkeyIMMessage(Activity activity, String with, Uri fileUri, String mimeType, String chatType, Intent intent, boolean supportFile) {
        if (activity == null || TextUtils.isEmpty(with)) return;
        if (fileUri != null && !supportFile) {
            showToast(R.string.forbidden_send_file);
            return;
        }
        java.util.ArrayList<Object> targets = new java.util.ArrayList<>();
        targets.add(with);
        Object[] shareInfo = new Object[]{mimeType, fileUri, intent};
        ak.im.sdk.manager.MessageManager.getInstance().newTransform(activity, null, shareInfo, null, targets, false, false, false, chatType);
        activity.finish();
    }

    /** Asks for confirmation, then removes the member from the group. */
    public static void showKickMemberDialog(ak.im.module.GroupUser member, ak.im.module.Group group, IBaseActivity host) {
        if (member == null || group == null || host == null) return;
        host.showAlertDialog(group.getNickName(), member.getDisplayName(), v -> {
            ak.im.sdk.manager.MessageManager.sendCtrlMessage(group.getName(), "kick_member", member.getName(), "group");
        });
    }

    /** Tells the owner that the group's owner cannot be removed from it. */
    public static void showKickOwnerDialog(ak.im.module.GroupUser member, IBaseActivity host, String groupName) {
        if (member == null || host == null) return;
        Log.i(TAG, "owner kick refused in " + groupName);
        host.showAlertDialog(host.getActivity().getString(R.string.group_owner), member.getDisplayName(), v -> { });
    }

    /** Opens the bot's info screen. */
    public static void startBotInfoActivity(Activity activity, String name) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.BotInfoActivity");
        intent.putExtra("40AD75F28615AD86", name);
        activity.startActivity(intent);
    }

    /** Opens the channel's info screen. */
    public static void startChannelInfoActivity(Activity activity, String name) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.ChannelInfoActivity");
        intent.putExtra("12CFF710F2357181", name);
        activity.startActivity(intent);
    }

    /** Opens the cloud drive for the owner, at the given directory. */
    public static void startCloudDriverActivity(IBaseActivity host, String purpose, String jid, long directoryId, boolean mine) {
        Intent intent = new Intent();
        intent.setClassName(host.getActivity(), "ak.im.ui.activity.AttachManageActivity");
        intent.putExtra("purpose", purpose);
        intent.putExtra("with", jid);
        intent.putExtra("directory_id", directoryId);
        intent.putExtra("is_mine", mine);
        host.getActivity().startActivity(intent);
    }

    /** Opens the folder message's contents. */
    public static void startFolderPreviewActivity(IBaseActivity host, String uniqueId, String folderPath, boolean readOnly) {
        startFolderPreviewActivity(host, uniqueId, folderPath, null, null, readOnly);
    }

    /** Opens a folder inside a folder message, with the path shown above it. */
    public static void startFolderPreviewActivity(IBaseActivity host, String uniqueId, String folderPath, String originPath, String folderFilePath, boolean readOnly) {
        Intent intent = new Intent();
        intent.setClassName(host.getActivity(), "ak.im.ui.activity.FolderPreviewActivity");
        intent.putExtra("message.im.key", uniqueId);
        intent.putExtra("folder_key", folderPath);
        intent.putExtra("attachment.file.path.key", originPath);
        intent.putExtra("folder_file_path", folderFilePath);
        intent.putExtra("only_read", readOnly);
        host.getActivity().startActivity(intent);
    }

    /** Opens the group's review screen. */
    public static void startGroupReviewActivity(IBaseActivity host, String groupName) {
        Intent intent = new Intent();
        intent.setClassName(host.getActivity(), "ak.im.ui.activity.GroupReviewActivity");
        intent.putExtra("aim_group", groupName);
        host.getActivity().startActivity(intent);
    }

    /** Opens the QR code screen of a server, user or channel. */
    public static void startQRCodeActivity(Activity activity, String type, String name, String info) {
        if (activity == null) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.QRCodeActivity");
        intent.putExtra("type", type);
        intent.putExtra("info", info);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /** Opens the QR code scanner for the purpose. */
    public static void startQRCodeScanActivity(IBaseActivity host, String purpose) {
        Intent intent = new Intent();
        intent.setClassName(host.getActivity(), "ak.im.ui.activity.QRCodeScanActivity");
        intent.putExtra("purpose", purpose);
        host.getActivity().startActivity(intent);
    }

    /** Opens the search screen of the type, without the screen change animation when asked. */
    public static void startSearchActivity(Activity activity, String type, boolean noAnimation) {
        startSearchActivity(activity, type, noAnimation, null);
    }

    /** Opens the search screen of the type with the hint shown in its input. */
    public static void startSearchActivity(Activity activity, String type, boolean noAnimation, String hint) {
        if (activity == null) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.SearchActivity");
        intent.putExtra("search_type", type);
        if (hint != null) intent.putExtra("search_hint", hint);
        activity.startActivity(intent);
        if (noAnimation) activity.overridePendingTransition(0, 0);
    }

    /** Plays the video message. */
    public static void startVideoPreviewActivity(Activity activity, ChatMessage message) {
        if (message == null) return;
        ak.im.sdk.manager.MessageManager.addOneMsgIntoTmp(message);
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.VideoPreviewActivity");
        intent.putExtra("message.im.key", message.getUniqueId());
        activity.startActivity(intent);
    }

    /** Opens the member picker to invite more people to the call. */
    public static void startVoIPInviteActivity(Activity activity, String groupName) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.UserListActivity");
        intent.putExtra("purpose", "voip_invite");
        intent.putExtra("aim_group", groupName);
        activity.startActivity(intent);
    }

    /** Opens a work page in the in-app web screen for the chat. */
    public static void startZMWebActivity(String url, Activity activity, String target, String extraInfo) {
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.contains("?") ? '&' : '?').append("target=").append(Uri.encode(target == null ? "" : target));
        if (!TextUtils.isEmpty(extraInfo)) sb.append("&extra=").append(Uri.encode(extraInfo));
        startWebActivity(sb.toString(), activity);
    }

    /** Forwards the review to chats as a message. */
    public static void transmitReviewFeedback(ak.im.module.Group group, com.asim.protobuf.Garderex.MucReviewInfo reviewInfo, Activity activity) {
        if (group == null || reviewInfo == null) return;
        Intent text = new Intent();
        text.putExtra(Intent.EXTRA_TEXT, group.getNickName() + "\n" + reviewInfo.toString());
        prepareTransmitMsg(generateAKShareMsgByIntent(group.getName(), "group", text), activity);
    }

    /**
     * Forwards the message's file into the cloud drive, the account's chat with itself, and opens
     * the drive's folders.
     */
    public static void transmitToAKCloud(ChatMessage message, IBaseActivity host) {
        if (message == null || host == null) return;
        java.util.ArrayList<Object> targets = new java.util.ArrayList<>();
        targets.add(jidOfName(AppConfigManager.getInstance().getUsername()));
        ak.im.sdk.manager.MessageManager.getInstance().newTransform(host.getActivity(), java.util.Collections.singletonList(message), null, null, targets, false);
        Intent intent = new Intent();
        intent.setClassName(host.getActivity(), "ak.im.ui.activity.MiYunClassifyActivity");
        host.getActivity().startActivity(intent);
    }

    /** Forwards the vote to chats as a message. */
    public static void transmitVoteFeedback(ak.im.module.Group group, com.asim.protobuf.Garderex.MucVoteInfo voteInfo, Activity activity) {
        if (group == null || voteInfo == null) return;
        Intent text = new Intent();
        text.putExtra(Intent.EXTRA_TEXT, group.getNickName() + "\n" + voteInfo.toString());
        prepareTransmitMsg(generateAKShareMsgByIntent(group.getName(), "group", text), activity);
    }

    /** Whether messages load the old way, as an old server needs. */
    public static boolean useOldLoadMsg() {
        return AppConfigManager.getInstance().isOldServer();
    }

    /** Whether the chat of this type loads its messages the old way. */
    public static boolean useOldLoadMsg(String chatType) {
        return useOldLoadMsg() || !("single".equals(chatType) || "group".equals(chatType));
    }

    /** Opens the group's chat showing only the messages from members under special attention. */
    public static void watchSpecialAttentionMsg(Activity activity, String groupName) {
        Intent intent = new Intent();
        intent.setClassName(activity, "ak.im.ui.activity.GroupChatActivity");
        intent.putExtra("aim_group", groupName);
        intent.putExtra("watch_special_attention_key", "spec_attn_on");
        activity.startActivity(intent);
    }

    /**
     * Opens the file of the message with the app picked for its kind, else with one the user
     * chooses. The kind of file is mimeType when given,
     * else it comes from the attachment's file name (stored files may lack an extension), else
     * from the path.
     */
    public static void openFile(Activity activity, String path, ChatMessage message, String mimeType) {
        if (!FileUtil.checkPathValid(path)) {
            showToast(R.string.utils_file_missing);
            return;
        }
        String mime = mimeType;
        if (mime == null && message != null && message.getAttachment() != null && message.getAttachment().getFilename() != null) {
            mime = FileUtil.getMIMEType(message.getAttachment().getFilename());
        }
        if (mime == null) mime = FileUtil.getMIMEType(path);
        if (mime == null) mime = "*/*";
        Uri uri = getUriByFileProvider(activity, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String chosen = activity.getSharedPreferences(OPEN_WITH_PREFS, Context.MODE_PRIVATE).getString(mime, null);
        if (chosen != null) {
            int slash = chosen.indexOf('/');
            intent.setClassName(chosen.substring(0, slash), chosen.substring(slash + 1));
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                intent.setComponent(null);
            }
        }
        startOutside(activity, Intent.createChooser(intent, null));
    }

    /**
     * The message that shares what another app sent into a chat: the file at the path (an image
     * message when it is an image), else the text; null when there is neither.
     */
    public static ChatMessage generateChatMessageByShareContent(String text, String path, String with, String chatType, Intent intent) {
        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
            String type = intent == null ? null : intent.getType();
            if (type == null || type.contains("*")) type = FileUtil.getMIMEType(path);
            if (type != null && type.startsWith("image/")) {
                return ak.im.sdk.manager.MessageManager.generateOneImageMessage(path, with, chatType, null, null, 0, null, null, null);
            }
            ak.im.module.ChatMessageBuilder b = ak.im.sdk.manager.MessageManager.generateDefaultFileMessageBuilder(path, false);
            b.setWith(with);
            ChatMessage m = ak.im.sdk.manager.MessageManager.generateOneFileMessage(b);
            m.setChatType(chatType);
            return m;
        }
        if (TextUtils.isEmpty(text)) return null;
        ChatMessage m = generateAKShareMsgByIntent(with, chatType, intent == null ? new Intent() : intent);
        m.setContent(text);
        return m;
    }

}
