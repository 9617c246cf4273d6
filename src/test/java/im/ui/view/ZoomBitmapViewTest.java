/*
 * Sends an anti-screenshot image from the broadcast screen and checks the preview that comes
 * first. The picked JPEG opens NoShotPreviewActivity. Its ZoomBitmapView gets a surface size when
 * the test calls the fake holder's callbacks. The test then reads the view's private source
 * rectangle before and after a pinch and a one-finger drag, both built with touch. Sending
 * finishes the preview, its result is handed back to the broadcast screen, and bob's connection
 * must receive an image message whose body carries the anti-screenshot effect.
 */
package im.ui.view;

import static app.im.AliceAndBob.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.NewBroadcastActivity;
import ak.im.ui.activity.NoShotPreviewActivity;
import app.im.AliceAndBob;
import app.im.R;
import app.im.SecureMode;
import app.im.ServerRule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/** An image sent against screenshots is previewed first, where two fingers zoom it, and then sent. */
@RunWith(RobolectricTestRunner.class)
public class ZoomBitmapViewTest {
    @Rule
    public ServerRule server = new ServerRule();
    private AliceAndBob both;

    @After
    public void tearDown() {
        SecureMode.off();
        if (both != null) both.logOut();
    }

    /** The part of the picture that the view shows. */
    private static Rect shown(ZoomBitmapView view) throws Exception {
        // srcRect is private, so it is read by reflection; a copy is returned so that a later
        // touch, which the view may apply to the same Rect object, cannot change a value already
        // saved.
        Field f = ZoomBitmapView.class.getDeclaredField("srcRect");
        f.setAccessible(true);
        return new Rect((Rect) f.get(view));
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        // xy holds x,y pairs, one per finger: four values give two pointers, with ids 0 and 1, at
        // (xy[0], xy[1]) and (xy[2], xy[3]).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event of a gesture takes the same down time; meta state, buttons, device, edge
        // flags, source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theAntiScreenshotPreviewZoomsAndSendsTheImage() throws Exception {
        both = new AliceAndBob(server);
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 400 by 300 JPEG is written to the app's files directory; the picker result below
            // points at it.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SecureMode.on();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewBroadcastActivity.class);
        intent.putStringArrayListExtra("aim_user_list", new ArrayList<>(Collections.singletonList("bob@im.local")));
        NewBroadcastActivity broadcast = Robolectric.buildActivity(NewBroadcastActivity.class, intent).setup().get();
        // The anti-screenshot toggle is tapped before the image button, so the image picked next
        // is sent against screenshots and goes through the preview.
        broadcast.findViewById(R.id.iv_noshot).performClick();
        broadcast.findViewById(R.id.image_sml_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(broadcast).getNextStartedActivityForResult();
        shadowOf(broadcast).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("imageUrl", new ArrayList<>(Collections.singletonList(image.getPath()))));

        // One image against screenshots opens its preview first.
        ShadowActivity.IntentForResult open = shadowOf(broadcast).getNextStartedActivityForResult();
        assertEquals(NoShotPreviewActivity.class.getName(), open.intent.getComponent().getClassName());
        NoShotPreviewActivity preview = Robolectric.buildActivity(NoShotPreviewActivity.class, open.intent).setup().get();
        ViewGroup area = preview.findViewById(R.id.noshot_preview_layout);
        // The view is added to the layout only after the picture has been decoded, so the test
        // waits for the layout's single child.
        assertTrue(waitFor(() -> area.getChildCount() == 1));
        ZoomBitmapView view = (ZoomBitmapView) area.getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        // Robolectric creates no real surface, so each registered callback is told by hand that
        // the surface is 1080 by 1200; only after that does srcRect describe the whole picture.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            c.surfaceChanged(holder, 0, 1080, 1200);
        }
        Rect whole = shown(view);

        // Two fingers spread apart: a smaller part of the picture fills the view.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 400, 600));
        // The second finger goes down at pointer index 1, which the action encodes in its upper
        // bits; the two fingers start 200 pixels apart.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 600, 600, 600));
        // Moving the fingers to 300 and 700 doubles their distance to 400, a spread that must
        // leave a smaller source area shown.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 300, 600, 700, 600));
        Rect zoomed = shown(view);
        assertTrue(zoomed.width() < whole.width() && zoomed.height() < whole.height());
        // one finger then drags the zoomed picture
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 600, 700, 600));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 300, 600));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 500, 600));
        // A 100-pixel drag to the right moves the shown area toward the picture's left edge, so
        // srcRect's left must decrease.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 600, 600));
        assertTrue(shown(view).left < zoomed.left);

        preview.findViewById(R.id.noshot_send).performClick();
        assertTrue(preview.isFinishing());
        // Robolectric does not return the finished preview's result, so its result intent is
        // delivered to the broadcast screen by hand, and that delivery sends the image.
        shadowOf(broadcast).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        Message received = both.nextToBob();
        assertNotNull(received);
        assertEquals("image", MessageManager.getStringProperty(received, "message.prop.im.msgtype"));
        // The body is JSON, and the anti-screenshot effect it carries must be "default".
        assertEquals("default", JSON.parseObject(received.getBody()).getString("noshotEffect"));
    }
}
