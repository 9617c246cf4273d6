package app.im;

import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.AppConfigManager;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import imserver.ImServer;

/**
 * The start: Robolectric, as the host, starts the stand-in IM server on 127.0.0.1 (accounts
 * alice and bob, password "secret"), points the app's server setting at it, creates the
 * application that the manifest names and starts its launcher activity. Optional steps
 * (-Dsteps="click:tvAgree;type:accountInput=alice;type:codeInput=secret;click:btn_login") act on
 * the screen the way a user would, following each screen the app opens and running each service it
 * starts. At the end it prints the
 * texts the screen shows and writes a screenshot to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private Activity activity;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;

    @Test
    public void start() throws Exception {
        ImServer server = new ImServer("im.local");
        server.addAccount("alice", "secret");
        server.addAccount("bob", "secret");
        server.start(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString(AppConfigManager.KEY_SERVER_HOST, "127.0.0.1")
                .putInt(AppConfigManager.KEY_XMPP_PORT, server.getPort())
                .putInt(AppConfigManager.KEY_HTTP_PORT, server.files().getPort())
                .putString(AppConfigManager.KEY_XMPP_DOMAIN, server.getDomain()).commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher: " + name);
        open(launcher.setClassName(app, name));

        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            String[] kv = step.split(":", 2);
            View view;
            if (kv[0].equals("click")) {
                view = find(kv[1]);
                view.performClick();
            } else if (kv[0].equals("type")) {
                String[] idText = kv[1].split("=", 2);
                ((TextView) find(idText[0])).setText(idText[1]);
            } else {
                throw new IllegalArgumentException("unknown step " + step);
            }
            System.out.println("step: " + step);
            settle();
        }
        server.stop();

        System.out.println("--- " + activity.getClass().getName() + " ---");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        View overlay = overlay();
        if (overlay != null) printTexts(overlay);
        screenshot(root, overlay, new File("target/start.png"));
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Lets the app's background work finish and follows the screen it opens, if any. */
    private void settle() throws Exception {
        int quietSince = 0;
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
                quietSince = i;
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean working = dialog instanceof ak.view.AKeyPGDialog && dialog.isShowing(); // a step in progress
            if (i - quietSince > 20 && !working && (dialog == null || dialog.isShowing())) return;
            Thread.sleep(25);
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

    private View find(String idName) {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View overlay = overlay();
        View v = overlay != null ? overlay.findViewById(id) : null;
        if (v == null) v = activity.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        return v;
    }

    /** The showing dialog's or popup's content, if any. */
    private View overlay() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownerOf(dialog) != null && ownerOf(dialog) != activity) dialog = null; // another screen's
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        try {
            for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (PopupWindow.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        PopupWindow popup = (PopupWindow) f.get(activity);
                        if (popup != null && popup.isShowing()) return popup.getContentView();
                    }
                }
            }
        } catch (IllegalAccessException e) {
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

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
