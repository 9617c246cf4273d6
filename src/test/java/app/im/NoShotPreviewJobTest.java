package app.im;

import static org.junit.Assert.assertTrue;

import ak.im.ui.activity.BroadcastMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The no-screenshot preview of a broadcast photo, from the README's start command (one start per test class: the SDK keeps its state in singletons). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoShotPreviewJobTest {
    /** A photo goes through the no-screenshot preview, whose buttons a finger reaches, and is broadcast to bob. */
    @Test
    public void aPhotoGoesThroughTheNoScreenshotPreviewAndIsBroadcast() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.SIGNED_IN + "click:tab_mine_layout;click:tv_broadcast_message;click:btn_new_broadcast;tap:Bob;click:confirm_btn;"
                + "click:iv_noshot;click:image_sml_btn;touch:grid_item_image=0.9;click:button_confirm;click:noshot_eraser;click:noshot_send");
        assertTrue(start.activity instanceof BroadcastMessageActivity);
        String sent = String.join("\n", start.server.server.getOfflineStanzas("bob"));
        assertTrue(sent, sent.contains("IMG_0001.jpg") && sent.contains("gesture"));
    }

}
