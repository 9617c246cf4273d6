package app.im;

import static org.robolectric.Shadows.shadowOf;

import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.GardeRexUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.asim.protobuf.Garderex;
import com.view.abkey.BleKeyLink;
import com.view.qrscan.ScanCamera;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import imserver.ImServer;

/**
 * The start: Robolectric, as the host, starts the stand-in IM server on 127.0.0.1 (accounts alice
 * and bob, who are contacts, carol and the feedback operator "operator", password "secret"; alice's phone is +86 13800000001; its
 * id for the server choice is "demo"),
 * points the app's server setting at it, creates the application that the manifest names and
 * starts its launcher activity. The server's settings come from -Dsettings="voip=true,workspace=true".
 * Optional steps (-Dsteps="click:tvAgree;type:accountInput=alice;...") act on the screen the way a
 * user would: only on a view that is shown, has a size and lies in the window, after scrolling it
 * into the window. Between steps the run plays the phone: its clock moves on, it follows each screen
 * that the app opens, hands a finished screen's result back to the screen that asked for it,
 * resumes the screen below, runs each service that the app starts, plays the phone's gallery, camera
 * and file picker, keeps its storage mounted with one photo in its media store, and shows each SMS
 * that the server's gateway sends. At the end it prints the texts the screen shows (and its picture buttons' descriptions) and writes a screenshot
 * to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneCamera.Device.class, PhoneCamera.Recorder.class, PhoneSensor.class}) // the phone's camera and its sensor
public class AppStart {
    /** A screen the app opened, with the request it was opened for (-1: none) and the screen that asked. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int request;
        final Activity caller;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int request, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.request = request;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Screen> screens = new ArrayDeque<>(); // the top first
    Activity activity;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    /** The README's login of alice (P), answering the sleep lock's question, back on the main screen. */
    static final String LOGIN = "click:tvAgree;type:accountInput=alice;type:codeInput=secret;click:btn_login;tap:Turn off the sleep lock;";
    /** The same, then the key bound (P;S, the secure mode), back on the main screen. */
    static final String SIGNED_IN = LOGIN + "click:tab_mine_layout;click:ll_start_settings;click:settings_security;"
            + "tap:Address: C0:4B:00:00:00:01;click:abkey_bind;key;tap:Yes;back;back;back;";
    final ServerRule server = new ServerRule();
    private final Map<String, XMPPTCPConnection> others = new HashMap<>();
    final Map<String, List<Message>> unread = new HashMap<>(); // what each of those phones got and its owner has not read
    private final Map<String, List<Message>> joinRequests = new HashMap<>(); // the server's notices to each of those phones of requests to join its groups
    private volatile String lastSms = "";
    private volatile String lastMail = "";
    private android.widget.Toast lastToast; // the last toast shown, printed once
    Intent outside; // the last intent that went to another app (a share's chooser)

    @Test
    public void start() throws Throwable {
        run(System.getProperty("settings", ""), System.getProperty("steps", ""));
    }

    /** Starts the server with the settings and the app, and takes the steps; the screen on top is left in activity. */
    void run(String settings, String steps) throws Throwable {
        postAgain();
        forgetEarlierScreens();
        server.before();
        ImServer im = server.server;
        im.addAccount("carol", ServerRule.PASSWORD);
        im.addAccount("operator", ServerRule.PASSWORD); // the server's feedback operator
        DiscoveryStandIn.use(server, "demo"); // the server's id for the server choice; the phone trusts its certificate
        Server demo = AppConfigManager.getInstance().getServer();
        demo.setEnterpriseId("demo"); // the server in use is the enterprise "demo"
        AppConfigManager.getInstance().setAndSaveServerInfo(demo, false);
        LoginHelper.makeFriends(server, "alice", "bob");
        im.garderex().setPhone("alice", GardeRexUtils.getWholePhone(AppConfigManager.getInstance().getCountryCode(), "13800000001"));
        im.sms().setReader((phone, text) -> {
            System.out.println("SMS to " + phone + ": " + text);
            lastSms = text;
        });
        im.mail().setReader((address, text) -> {
            System.out.println("Mail to " + address + ": " + text);
            lastMail = text;
        });
        applySettings(im, settings);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, whose media store holds its one photo
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        PhoneCamera.install(); // its back and front cameras, for the video recorder
        PhoneKeyStore.install(); // the phone's key store, and its sensor with the owner's fingerprint enrolled
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        Context app = RuntimeEnvironment.getApplication();
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser); // the phone's browser, which opens web links
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher: " + name);
        open(launcher.setClassName(app, name), -1);
        settle();

        try {
            for (String step : steps.split(";")) {
                if (step.isEmpty()) continue;
                if (activity == null) throw new IllegalStateException("step " + step + ": the app has closed");
                act(step);
                System.out.println("step: " + step);
                settle();
                android.widget.Toast toast = ShadowToast.getLatestToast();
                if (toast != null && toast != lastToast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                lastToast = toast;
            }
        } finally {
            for (XMPPTCPConnection c : others.values()) c.disconnect();
            server.after();
        }

        if (activity == null) {
            System.out.println("--- the app has closed ---");
            return;
        }
        System.out.println("--- " + activity.getClass().getName() + " ---");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        View overlay = overlay();
        if (overlay != null) printTexts(overlay);
        screenshot(root, overlay, new File("target/start.png"));
    }

    /**
     * The server's settings ("key=value,key=value"; a piece without "=" continues the value before
     * it, as in translate_languages=en:English,vi:Vietnamese). With channel or bot on, the server
     * holds one channel with an article or one bot; with workspace on, one approval form.
     */
    private static void applySettings(ImServer im, String settings) {
        String key = null;
        Map<String, String> all = new HashMap<>();
        for (String piece : settings.split(",")) {
            if (piece.isEmpty()) continue;
            int eq = piece.indexOf('=');
            if (eq < 0 && key != null) {
                all.put(key, all.get(key) + "," + piece);
            } else {
                key = piece.substring(0, eq);
                all.put(key, piece.substring(eq + 1));
            }
        }
        all.forEach((k, v) -> im.garderex().setSetting(k, v));
        if ("true".equals(all.get("channel"))) {
            im.garderex().addServiceAccount("channel", Garderex.ServiceAccountInfo.newBuilder()
                    .setName("news").setNick("News").setId("c1").setDescription("Daily news").setIsPublic(true).build());
            im.garderex().addArticle("news", "Rain tomorrow", "k1");
        }
        if ("true".equals(all.get("bot"))) {
            im.garderex().addServiceAccount("bot", Garderex.ServiceAccountInfo.newBuilder()
                    .setName("helper").setNick("Helper").setId("b1").setDescription("Answers questions").setIsPublic(true).build());
        }
        if ("true".equals(all.get("organization"))) { // the organisation, whose departments a profile picks from
            im.garderex().addDepartment("1", "0", "Sales");
            im.garderex().addDepartment("2", "0", "Support");
        }
        if (all.containsKey("box")) {
            // the server is also a box with that id, on the box network (online unless box_online=false),
            // whose master proves it with the password Master123; the phone's box address points here
            im.box().setId(all.get("box"));
            im.box().setOnline(!"false".equals(all.get("box_online")));
            im.box().setMaster("Master123");
            im.discovery().register(all.get("box"));
            AppConfigManager.getInstance().setBoxRoot("127.0.0.1:" + im.files().getPort());
            if (all.containsKey("box_request")) im.box().addRequest(all.get("box_request"), false);
        }
        if ("true".equals(all.get("workspace"))) {
            im.files().workflows().addDefinition("{\"id\":\"leave\",\"name\":\"Leave\",\"fields\":["
                    + "{\"id\":\"reason\",\"name\":\"Reason\",\"type\":\"textarea\",\"required\":true},"
                    + "{\"id\":\"approvers\",\"name\":\"Approvers\",\"type\":\"user\",\"required\":true,\"multiple\":true}]}");
        }
    }

    /** One step, as the user (or, for "bob:...", bob on his own phone) takes it. */
    private void act(String step) throws Exception {
        String[] kv = step.split(":", 2);
        String arg = kv.length > 1 ? kv[1] : "";
        switch (kv[0]) {
            case "click":
                View pressed = reach(find(arg), arg);
                if (!pressed.isEnabled()) throw new IllegalStateException("view " + arg + " is disabled on " + screenName() + ": a finger can't press it");
                pressed.performClick();
                break;
            case "type":
                String[] idText = arg.split("=", 2);
                TextView field = (TextView) reach(find(idText[0]), idText[0]);
                field.requestFocus();
                String typed = idText[1].replace("{sms}", lastSms).replace("{mail}", lastMail); // what the owner read in the last SMS or mail
                for (int at; (at = typed.indexOf("{sms:")) >= 0; ) { // the last SMS that phone got
                    int end = typed.indexOf('}', at);
                    typed = typed.substring(0, at) + server.server.sms().lastCodeTo(typed.substring(at + 5, end)) + typed.substring(end + 1);
                }
                field.setText(typed);
                break;
            case "tap":
            case "hold":
                press(arg, kv[0].equals("hold"));
                break;
            case "longclick":
                longPress(reach(find(arg), arg), step);
                break;
            case "touch":
                String[] idAt = arg.split("=", 2);
                View touched = reach(find(idAt[0]), idAt[0]);
                int[] at = new int[2]; // the finger, on the window, at that fraction along the view's middle
                touched.getLocationInWindow(at);
                float x = at[0] + touched.getWidth() * Float.parseFloat(idAt[1]), y = at[1] + touched.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
                    touched.getRootView().dispatchTouchEvent(e);
                    e.recycle();
                }
                break;
            case "scan":
                if (!ScanCamera.scan(arg)) throw new IllegalStateException("step " + step + ": no camera is open on " + screenName());
                break;
            case "back":
                pressBack();
                break;
            case "wait": // the user waits that many seconds while the phone's clock moves on
                for (long waited = 0; waited < Double.parseDouble(arg) * 1000; waited += 25) {
                    Thread.sleep(25);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                }
                break;
            case "key":
                BleKeyLink.pressButton(); // the hardware key's button
                break;
            case "finger":
                if (!PhoneSensor.finger()) throw new IllegalStateException("step finger: no fingerprint prompt is shown on " + screenName());
                break;
            case "notification":
                tapNotification(arg);
                break;
            case "share": // the user picks this app in another app's share sheet
                share(arg);
                break;
            default:
                if (kv.length > 1 && arg.startsWith("say=")) {
                    say(kv[0], arg.substring(4));
                } else if (kv.length > 1 && arg.equals("approve")) {
                    approve(kv[0]);
                } else if (kv.length > 1 && arg.equals("desktop")) {
                    desktop(kv[0]);
                } else if (kv.length > 1 && arg.startsWith("vote=")) {
                    vote(kv[0], arg.substring(5));
                } else if (kv.length > 1 && arg.startsWith("feedback=")) {
                    feedback(kv[0], arg.substring(9));
                } else if (kv.length > 1 && arg.startsWith("ask=")) {
                    askApproval(kv[0], arg.substring(4));
                } else if (kv.length > 1 && arg.equals("approvals")) {
                    startedApprovals(kv[0]);
                } else if (kv.length > 1 && (arg.startsWith("befriend=") || arg.equals("accept"))) {
                    befriend(kv[0], arg.startsWith("befriend=") ? arg.substring(9) : null);
                } else if (kv.length > 1 && arg.equals("read")) {
                    read(kv[0]);
                } else if ("box".equals(kv[0]) && arg.equals("online")) {
                    server.server.box().setOnline(true); // the box's owner plugs it into the box network
                } else if (kv.length > 1 && arg.startsWith("group=")) {
                    group(kv[0], arg.substring(6));
                } else if (kv.length > 1 && arg.equals("admit")) {
                    admit(kv[0]);
                } else if (kv.length > 1 && arg.startsWith("join=")) {
                    join(kv[0], arg.substring(5));
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
        }
    }

    /** Opens the screen that the intent names on top of the others, as the phone does. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent, int request) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // the phone asks, and the user allows
            String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println("allowed: " + String.join(", ", asked));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length]; // each PERMISSION_GRANTED
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
            return;
        }
        if (intent.getComponent() == null) {
            List<ResolveInfo> own = app.getPackageManager().queryIntentActivities(intent, 0);
            if (Intent.ACTION_PICK.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/")) {
                // the phone's gallery, whose one photo the user picks
                File photo = PhoneMedia.photo();
                System.out.println("gallery: picked " + photo.getName());
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
                return;
            }
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                // the phone's camera: the user takes a photo, which it writes where the app asked
                try (java.io.OutputStream out = app.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    PhoneMedia.picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                System.out.println("camera: took a photo");
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
                return;
            }
            if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                // the phone's file picker, where the user picks the one document on the phone
                File file = notes();
                System.out.println("files: picked " + file.getName());
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                return;
            }
            if (own.isEmpty() || !app.getPackageName().equals(own.get(0).activityInfo.packageName)) {
                System.out.println("opens outside the app: " + intent);
                outside = intent;
                return;
            }
            intent.setClassName(app, own.get(0).activityInfo.name);
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!screens.isEmpty()) close(screens.peek(), false);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && screens.stream().anyMatch(s -> s.activity().getClass() == type)) {
            while (screens.peek().activity().getClass() != type) close(screens.peek(), false);
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) close(screens.peek(), false);
        }
        Screen top = screens.peek();
        if (top != null && top.activity().getClass() == type && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            top.controller.pause().newIntent(intent).resume();
            return;
        }
        if (top != null && !top.activity().isFinishing()) top.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        if (top != null && !top.activity().isFinishing()) top.controller.windowFocusChanged(false).stop();
        screens.push(new Screen(controller, intent, request, top == null ? null : top.activity()));
        activity = controller.get();
        System.out.println("screen: " + type.getName());
    }

    /**
     * Takes a finished screen away. When it was on top, the screen below comes back: it gets the
     * result it asked for (when resume) and is resumed.
     */
    private void close(Screen screen, boolean resume) {
        boolean wasTop = screens.peek() == screen;
        screens.remove(screen);
        Activity done = screen.activity();
        if (wasTop) screen.controller.pause();
        Screen below = screens.peek();
        if (wasTop && resume && below != null) {
            below.controller.restart();
            if (screen.request >= 0 && screen.caller == below.activity()) {
                ShadowActivity finished = shadowOf(done);
                shadowOf(below.activity()).callOnActivityResult(screen.request, finished.getResultCode(), finished.getResultIntent()); // its own start's request
            }
            below.controller.resume().windowFocusChanged(true);
        }
        screen.controller.stop().destroy();
        activity = screens.isEmpty() ? null : screens.peek().activity();
        if (wasTop && activity != null) System.out.println("back to: " + activity.getClass().getName());
    }

    /** Lets the app's work run while the phone's clock moves on, and follows the screens it opens and closes. */
    private void settle() throws Exception {
        int quietSince = 0;
        long last = System.nanoTime();
        for (int i = 0; i < 800; i++) {
            Thread.sleep(25);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            runStartedServices();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                shadowOf(activity).getNextStartedActivity(); // the same start, in the other record
                open(next.intent, next.requestCode);
                quietSince = i;
                continue;
            }
            for (Iterator<Screen> it = new ArrayList<>(screens).iterator(); it.hasNext(); ) {
                Screen s = it.next();
                if (s.activity().isFinishing()) {
                    close(s, true);
                    quietSince = i;
                }
            }
            if (activity == null) return;
            PhoneCamera.surfaces(activity.getWindow().getDecorView()); // as the phone draws a shown preview
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean working = (dialog instanceof ak.view.AKeyPGDialog || dialog instanceof android.app.ProgressDialog)
                    && dialog.isShowing(); // a step in progress, as the user sees
            if (i - quietSince > 40 && !working) return;
        }
    }

    /** Creates each service that the app started, and hands it its start command, as a phone does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            ServiceController<? extends Service> running = services.get(type);
            if (running == null) {
                System.out.println("service: " + type.getName());
                services.put(type, running = Robolectric.buildService(type, started).create());
            }
            running.withIntent(started).startCommand(0, ++serviceStarts);
        }
    }

    /** The back key: it goes to the dialog or popup on top, else to the screen. */
    private void pressBack() {
        View overlay = overlay();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            Dialog dialog = shownDialog();
            if (dialog != null) {
                dialog.dispatchKeyEvent(key);
            } else if (overlay != null) {
                overlay.getRootView().dispatchKeyEvent(key);
            } else {
                activity.dispatchKeyEvent(key);
            }
        }
        if (overlay == null && shadowOf(activity).isTaskMovedToBack()) System.out.println("the app went to the background");
    }

    /**
     * Taps (or, held, long-presses) the shown text or picture with that description: the row of a
     * list that holds it, or else the nearest view that takes a tap (a long press). Of the views
     * that show it, one in the window goes first.
     */
    private void press(String text, boolean hold) {
        String step = (hold ? "hold:" : "tap:") + text;
        List<View> found = new ArrayList<>();
        findText(overlay() != null ? overlay() : activity.getWindow().getDecorView(), text, found);
        if (found.isEmpty()) throw new IllegalStateException("step " + step + ": no such text is shown on " + screenName());
        View target = found.stream().filter(v -> v.isShown() && v.getGlobalVisibleRect(new Rect())).findFirst()
                .orElse(found.stream().filter(v -> v.getWidth() > 0 && v.getHeight() > 0).findFirst().orElse(found.get(0)));
        reach(target, "\"" + text + "\"");
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (hold ? v.isLongClickable() : v.isClickable()) {
                if (hold) v.performLongClick(); else v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (!hold) {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
                if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        throw new IllegalStateException("step " + step + ": nothing on " + screenName() + " takes a " + (hold ? "long press" : "tap") + " there");
    }

    /** Long-presses the view as a finger does: the nearest view that takes a long press, or else the list row. */
    private void longPress(View target, String step) {
        for (View v = target; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isLongClickable()) {
                v.performLongClick();
                return;
            }
            if (v.getParent() instanceof AdapterView && ((AdapterView<?>) v.getParent()).getOnItemLongClickListener() != null) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new IllegalStateException("step " + step + ": nothing on " + screenName() + " takes a long press there");
    }

    /** Adds to found each view under view that shows the text or is a picture with that description. */
    static void findText(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))
                || text.equals(String.valueOf(view.getContentDescription()))) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            findText(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /**
     * The view, once a finger can reach it: scrolled into the window where a scrolling parent holds
     * it, then shown, of some size, in the window and not behind a dialog; else the run fails and says why.
     */
    private View reach(View view, String name) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = overlay();
        String why = !view.isShown() ? "is not shown"
                : view.getWidth() == 0 || view.getHeight() == 0 ? "has no size"
                : !view.getGlobalVisibleRect(new Rect()) ? "lies outside the window"
                : overlay != null && shownDialog() != null && view.getRootView() != overlay.getRootView() ? "lies behind a dialog"
                : null;
        if (why != null) throw new IllegalStateException("view " + name + " " + why + " on " + screenName() + ": a user can't reach it");
        return view;
    }

    private View find(String idName) {
        if (idName.contains("#")) return findShown(idName.substring(0, idName.indexOf('#')), Integer.parseInt(idName.substring(idName.indexOf('#') + 1)));
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        View overlay = overlay();
        View v = overlay != null ? overlay.findViewById(id) : null;
        if (v == null) v = activity.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + screenName());
        if (!v.isShown()) try { v = findShown(idName, 1); } catch (IllegalArgumentException noneShown) { } // the first shown one, where rows share the id
        return v;
    }

    /** The n-th (from 1) of the shown views with that id, in the order a reader meets them (rows that share an id). */
    private View findShown(String idName, int n) {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> shown = new ArrayList<>();
        Deque<View> left = new ArrayDeque<>();
        left.add(overlay() != null ? overlay() : activity.getWindow().getDecorView());
        while (!left.isEmpty()) {
            View v = left.removeFirst();
            if (v.getId() == id && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0) shown.add(v);
            for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) left.addFirst(((ViewGroup) v).getChildAt(i));
        }
        if (shown.size() < n) throw new IllegalArgumentException("no view " + idName + "#" + n + " on " + screenName() + ": " + shown.size() + " shown");
        return shown.get(n - 1);
    }

    private String screenName() {
        return activity.getClass().getSimpleName();
    }

    /** The showing dialog of the screen on top, if any. */
    private Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs(); // the newest showing one (a progress dialog shown and closed since may be newer)
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (!dialog.isShowing()) continue;
            return ownerOf(dialog) != null && ownerOf(dialog) != activity ? null : dialog; // not another screen's
        }
        return null;
    }

    /** The showing dialog's or popup's content, if any. */
    @SuppressWarnings("unchecked")
    private View overlay() {
        Dialog dialog = shownDialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        try { // the newest popup window shown on this screen, whichever part of the app holds it
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> shown = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
            for (int i = shown.size() - 1; i >= 0; i--) {
                View v = shown.get(i);
                if (v.getClass().getName().endsWith("PopupDecorView") && v.isShown()
                        && ((android.view.WindowManager.LayoutParams) v.getLayoutParams()).token == activity.getWindow().getDecorView().getWindowToken()) {
                    return v; // on this screen
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** The screen whose window the dialog was made for, if any. */
    private static Activity ownerOf(Dialog dialog) {
        Context c = dialog.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : dialog.getOwnerActivity();
    }

    /**
     * EventBus hands events to the main thread through one message at a time; a run before this one
     * may have ended with that message in the main looper, which the next run starts without, so
     * EventBus would wait for it for ever: it posts anew.
     */
    private static void postAgain() throws ReflectiveOperationException {
        Field field = org.greenrobot.eventbus.EventBus.class.getDeclaredField("mainThreadPoster");
        field.setAccessible(true);
        Object poster = field.get(org.greenrobot.eventbus.EventBus.getDefault());
        if (!(poster instanceof org.greenrobot.eventbus.HandlerPoster)) return;
        Field active = org.greenrobot.eventbus.HandlerPoster.class.getDeclaredField("handlerActive");
        active.setAccessible(true);
        synchronized (poster) {
            active.setBoolean(poster, false);
        }
    }

    /** The screens an earlier run left open end with its process: they no longer get the app's events (such as a sign-up's login). */
    private static void forgetEarlierScreens() throws ReflectiveOperationException {
        Field field = org.greenrobot.eventbus.EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(org.greenrobot.eventbus.EventBus.getDefault())).keySet())) {
            if (subscriber instanceof Activity) org.greenrobot.eventbus.EventBus.getDefault().unregister(subscriber);
        }
    }

    /** The account, on a phone of its own, sends the text to the account signed in here (alice before a login), as its app sends it. */
    private void say(String account, String text) throws Exception {
        XMPPTCPConnection c = phone(account);
        String me = AppConfigManager.getInstance().getUsername();
        String to = (me == null || me.isEmpty() ? "alice" : me) + "@" + server.server.getDomain();
        c.sendStanza(LoginHelper.chatMessage(to, "text", text));
    }

    /** The account logs in on its desktop client (the resource "desktop.win", as the app names a Windows desktop), which stays online; a refused login is printed. */
    private void desktop(String account) throws Exception {
        try {
            others.put(account + "/desktop", LoginHelper.connect(server, account, "desktop.win"));
            System.out.println(account + " is logged in on the desktop");
        } catch (org.jivesoftware.smack.sasl.SASLErrorException e) {
            System.out.println(account + "'s desktop login is refused: " + e.getSASLFailure().getDescriptiveText());
        }
    }

    /**
     * The account's own phone, signed in once: as its app does, it acknowledges each message that
     * it gets to its sender (a delivery receipt) and keeps it for its owner to read.
     */
    private XMPPTCPConnection phone(String account) throws Exception {
        XMPPTCPConnection c = others.get(account);
        if (c != null) return c;
        List<Message> got = java.util.Collections.synchronizedList(new ArrayList<>());
        unread.put(account, got);
        List<Message> asked = java.util.Collections.synchronizedList(new ArrayList<>());
        joinRequests.put(account, asked);
        others.put(account, c = LoginHelper.connect(server, account, (phone, m) -> {
            if (m.getBody() != null && String.valueOf(m.getFrom()).startsWith("notification_friendsandmucrooms")
                    && m.getBody().contains("mucroom_join_request")) asked.add(m);
            if (m.getBody() == null || JivePropertiesManager.getProperty(m, "message.prop.chattype") == null
                    || String.valueOf(JivePropertiesManager.getProperty(m, "message.prop.ctrl.msgtype")).endsWith("receipts")) return; // a message of a chat, not a receipt
            got.add(m);
            java.util.concurrent.CompletableFuture.delayedExecutor(300, java.util.concurrent.TimeUnit.MILLISECONDS).execute(() -> {
                try { // once his app has stored it
                    phone.sendStanza(receipt(m, "recv_receipts"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }));
        Thread.sleep(500); // what was kept for it while it was off arrives
        return c;
    }

    /** The receipt of the message to its sender (in a group, the member who sent it), as the app sends it. */
    private Message receipt(Message m, String ctrlType) throws Exception {
        boolean group = m.getType() == Message.Type.groupchat;
        String sender = group ? m.getFrom().getResourceOrEmpty() + "@" + server.server.getDomain() : m.getFrom().asBareJid().toString();
        return LoginHelper.ctrlMessage(sender, ctrlType, (String) JivePropertiesManager.getProperty(m, "message.prop.id"), group ? "group" : "single");
    }

    /** The account reads on its own phone what it got there: its app sends each sender a read receipt. */
    private void read(String account) throws Exception {
        XMPPTCPConnection c = phone(account);
        List<Message> got = unread.get(account);
        synchronized (got) {
            for (Message m : got) {
                System.out.println(account + " reads: " + m.getBody());
                c.sendStanza(receipt(m, "read_receipts"));
            }
            got.clear();
        }
    }

    /**
     * The account, on a phone of its own, makes a public group with the name, whose owner lets in
     * who asks to join, and sends its card to the account signed in here, as its app shares a group card.
     */
    private void group(String account, String subject) throws Exception {
        XMPPTCPConnection c = phone(account);
        Garderex.GroupCreateResponse made = ask(c, "groupcreate", Garderex.GroupCreateRequest.newBuilder().setSubject(subject).build(),
                Garderex.GroupCreateResponse::parseFrom);
        String name = made.getGroup().getName();
        ask(c, "groupset", Garderex.GroupSetRequest.newBuilder().setName(name)
                .setProperties(Garderex.MucRoomSetPropertiesRequest.newBuilder().setIsPublic(true)).build(), Garderex.GroupSetResponse::parseFrom);
        String card = new com.alibaba.fastjson.JSONObject().fluentPut("name", name).fluentPut("nickname", subject)
                .fluentPut("akeyid", "").fluentPut("photo_thumb_url", "").fluentPut("card_type", "group").toJSONString();
        c.sendStanza(LoginHelper.chatMessage(signedIn() + "@" + server.server.getDomain(), "card", card));
    }

    /** The account, on a phone of its own, finds the public group by its name, as its app's search of public groups does, and asks to join it. */
    private void join(String account, String group) throws Exception {
        XMPPTCPConnection c = phone(account);
        Garderex.GroupListResponse found = ask(c, "publicgroups", Garderex.PublicGroupQueryRequest.newBuilder().setKeyword(group).setPage(1)
                .setPageSize(20).build(), Garderex.GroupListResponse::parseFrom);
        if (found.getGroupCount() == 0) throw new IllegalStateException("no public group " + group + " is found by " + account);
        Garderex.SdkOpResponse asked = ask(c, "groupjoin", Garderex.GroupMemberRequest.newBuilder().setName(found.getGroup(0).getName())
                .build(), Garderex.SdkOpResponse::parseFrom);
        System.out.println(account + " asks to join " + group + ": " + asked.getResult().getReturnCode());
    }

    /** The account, on a phone of its own, lets each one whose request to join its groups it was told of into the group, as its owner adds a member. */
    private void admit(String account) throws Exception {
        XMPPTCPConnection c = phone(account);
        List<Message> asked = joinRequests.get(account);
        synchronized (asked) {
            if (asked.isEmpty()) throw new IllegalStateException("no one asked " + account + " to join a group");
            for (Message m : asked) {
                com.alibaba.fastjson.JSONObject n = com.alibaba.fastjson.JSON.parseObject(m.getBody());
                Garderex.SdkOpResponse done = ask(c, "groupinvite", Garderex.GroupMemberRequest.newBuilder().setName(n.getString("mucroom").split("@")[0])
                        .addMember(n.getString("requester")).build(), Garderex.SdkOpResponse::parseFrom);
                System.out.println(account + " lets " + n.getString("requester") + " into " + n.getString("subject") + " (\"" + n.getString("tips")
                        + "\"): " + done.getResult().getReturnCode());
            }
            asked.clear();
        }
    }

    /** The account, on a phone of its own, writes the text in its feedback chat, to the server's feedback operator. */
    private void feedback(String account, String text) throws Exception {
        XMPPTCPConnection c = phone(account);
        org.jivesoftware.smack.packet.Message m = LoginHelper.chatMessage("operator@" + server.server.getDomain(), "text", text);
        org.jivesoftware.smackx.jiveproperties.JivePropertiesManager.addProperty(m, "message.prop.chattype", "feedback");
        c.sendStanza(m);
    }

    /** The account, on a phone of its own, accepts the approval that waits for it, as its app does. */
    private void approve(String account) throws Exception {
        String list = http(account, "GET", "/app/workflow/list?type=processing", null);
        com.alibaba.fastjson.JSONArray waiting = com.alibaba.fastjson.JSON.parseObject(list).getJSONArray("workflowlist");
        if (waiting == null || waiting.isEmpty()) throw new IllegalStateException("no approval waits for " + account);
        String id = waiting.getJSONObject(0).getString("workflowid");
        System.out.println(account + " accepts " + id + ": " + http(account, "POST", "/app/workflow/operate", "workflowid=" + id + "&operate=accept"));
    }

    /** The account, on a phone of its own, votes for the option (by its text) in the running vote of its groups that offers it, as its app does. */
    private void vote(String account, String option) throws Exception {
        XMPPTCPConnection c = phone(account);
        Garderex.GroupListResponse groups = ask(c, "grouplist", Garderex.GroupListRequest.getDefaultInstance(), Garderex.GroupListResponse::parseFrom);
        for (Garderex.GroupInfo g : groups.getGroupList()) {
            Garderex.MucVoteInfoListResponse votes = ask(c, "mucvotelist", Garderex.MucTaskRequest.newBuilder().setName(g.getName()).build(),
                    Garderex.MucVoteInfoListResponse::parseFrom);
            for (Garderex.MucVoteInfo v : votes.getMucVoteListList()) {
                int index = v.getOptionListList().indexOf(option);
                if (v.getStatus() != Garderex.TaskStatus.Running || index < 0) continue;
                Garderex.MucVoteResponse done = ask(c, "mucvote", Garderex.MucVoteRequest.newBuilder().setName(g.getName())
                        .setMucVoteId(v.getMucVoteId()).addOptionIndex(index).build(), Garderex.MucVoteResponse::parseFrom);
                System.out.println(account + " votes for " + option + ": " + done.getResult().getReturnCode());
                return;
            }
        }
        throw new IllegalStateException("no running vote offers " + option + " to " + account);
    }

    /** A request of the app's own protocol, sent on that account's connection, and its answer. */
    private static <R extends com.google.protobuf.MessageLite> R ask(XMPPTCPConnection c, String element, com.google.protobuf.MessageLite request,
                                                                      ak.smack.GarderexCall.Parser<R> parser) throws Exception {
        ak.smack.GarderexCall<R> iq = new ak.smack.GarderexCall<>(element, request, parser);
        iq.setFrom((org.jxmpp.jid.Jid) null);
        iq.setTo(c.getXMPPServiceDomain());
        ak.smack.GarderexCall<R> answer = c.createStanzaCollectorAndSend(iq).nextResultOrThrow();
        return answer.getResponse();
    }

    /** The account, on a phone of its own, starts a "Leave" approval with the reason, for the account signed in here to approve. */
    private void askApproval(String account, String reason) throws Exception {
        String data = new com.alibaba.fastjson.JSONObject().fluentPut("reason", reason)
                .fluentPut("approvers", java.util.Collections.singletonList(signedIn())).toJSONString();
        System.out.println(account + " asks " + signedIn() + ": " + http(account, "POST", "/app/workflow/create",
                "workflowdefineid=leave&data=" + java.net.URLEncoder.encode(data, "UTF-8")));
    }

    /** Prints the approvals that the account started, as its "Started by me" gets them: each one's state and last step. */
    private void startedApprovals(String account) throws Exception {
        String list = http(account, "GET", "/app/workflow/list?type=created", null);
        for (Object o : com.alibaba.fastjson.JSON.parseObject(list).getJSONArray("workflowlist")) {
            com.alibaba.fastjson.JSONObject a = (com.alibaba.fastjson.JSONObject) o;
            com.alibaba.fastjson.JSONArray steps = a.getJSONArray("oprecord");
            com.alibaba.fastjson.JSONObject last = steps.getJSONObject(steps.size() - 1);
            System.out.println(account + "'s approval " + a.getString("workflowid") + ": " + a.getString("status") + ", last "
                    + last.getString("operate") + " by " + last.getString("operator") + " (" + last.getString("reason") + ")"
                    + (last.getString("nextoperator").isEmpty() ? "" : ", now with " + last.getString("nextoperator")));
        }
    }

    /**
     * The account, on a phone of its own, asks the account signed in here to be friends, with the
     * note (as its app sends the request); with no note it accepts that account's request and asks back.
     */
    private void befriend(String account, String note) throws Exception {
        XMPPTCPConnection c = phone(account);
        org.jxmpp.jid.BareJid to = org.jxmpp.jid.impl.JidCreate.bareFrom(signedIn() + "@" + server.server.getDomain());
        for (org.jivesoftware.smack.packet.Presence.Type type : note == null
                ? new org.jivesoftware.smack.packet.Presence.Type[]{org.jivesoftware.smack.packet.Presence.Type.subscribed,
                        org.jivesoftware.smack.packet.Presence.Type.subscribe}
                : new org.jivesoftware.smack.packet.Presence.Type[]{org.jivesoftware.smack.packet.Presence.Type.subscribe}) {
            org.jivesoftware.smack.packet.Presence p = new org.jivesoftware.smack.packet.Presence(type);
            p.setTo(to);
            if (note != null) p.setStatus(note);
            c.sendStanza(p);
        }
    }

    /** The account signed in here (alice before a login). */
    private static String signedIn() {
        String me = AppConfigManager.getInstance().getUsername();
        return me == null || me.isEmpty() ? "alice" : me;
    }

    /** The one document on the phone. */
    private static File notes() throws java.io.IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "notes.txt");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), "Notes for the meeting\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Another app shares the text, or the phone's one document (notes.txt) as a stream, as the share sheet hands it to the app's SEND filter. */
    private void share(String what) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if ("notes.txt".equals(what)) send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes()));
        else send.putExtra(Intent.EXTRA_TEXT, what);
        System.out.println("shared from another app: " + what);
        open(send, -1);
    }

    /** Taps the phone's newest notification that shows the text: its screen opens, as the phone opens it. */
    private void tapNotification(String text) throws Exception {
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        List<android.app.Notification> all = shadowOf(nm).getAllNotifications();
        for (int i = all.size() - 1; i >= 0; i--) {
            android.os.Bundle extras = all.get(i).extras;
            if (text.equals(String.valueOf(extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))
                    || text.equals(String.valueOf(extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))) {
                open(shadowOf(all.get(i).contentIntent).getSavedIntent(), -1);
                return;
            }
        }
        throw new IllegalStateException("step notification:" + text + ": the phone shows no such notification");
    }

    private String http(String account, String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.server.files().getPort() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("username", account);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The phone's media store (Robolectric has none): it holds the one photo on the phone's storage. */
    public static class PhoneMedia extends ContentProvider {
        static Bitmap picture() {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(0x4a, 0x90, 0xd9));
            return b;
        }

        static File photo() throws java.io.IOException {
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IMG_0001.jpg");
            if (photo.getParentFile().mkdirs() || !photo.exists()) {
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            return photo;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle queryArgs, android.os.CancellationSignal cancel) {
            int offset = queryArgs == null ? 0 : queryArgs.getInt(android.content.ContentResolver.QUERY_ARG_OFFSET, 0);
            return photos(uri, offset == 0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return photos(uri, true);
        }

        /** The rows of a page: the one photo on the first page of images, no videos. */
        private static Cursor photos(Uri uri, boolean firstPage) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "bucket_display_name", "mime_type", "date_added", "_size"});
            if (!uri.getPath().contains("/images/") || !firstPage) return c;
            try {
                File photo = photo();
                c.addRow(new Object[]{1L, photo.getAbsolutePath(), photo.getName(), "DCIM", "image/jpeg", photo.lastModified() / 1000, photo.length()});
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                return ParcelFileDescriptor.open(photo(), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void screenshot(View root, View overlay, File out) throws Exception {
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (overlay != null) {
            canvas.drawColor(Color.argb(102, 0x33, 0x33, 0x33));
            if (overlay.getWidth() == 0) {
                overlay.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                overlay.layout(0, 0, overlay.getMeasuredWidth(), overlay.getMeasuredHeight());
            }
            canvas.save();
            canvas.translate((root.getWidth() - overlay.getWidth()) / 2f, (root.getHeight() - overlay.getHeight()) / 2f);
            overlay.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /** Prints the texts in the window (not those scrolled or paged out of it), and the description of each picture (or empty text) there that takes a tap. */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE || (view.getWidth() > 0 && !view.getGlobalVisibleRect(new Rect()))) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.length() > 0) {
            System.out.println(text);
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
