package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.EmoticonManager;
import ak.im.ui.activity.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Adding a picture to the stickers, from the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerJobTest {
    /** A long press on a sent picture offers "Add to stickers", after which the sticker panel holds it. */
    @Test
    public void aSentPictureIsAddedToTheStickers() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.SIGNED_IN + "bob:say=hi;click:tab_message_layout;tap:Bob;click:image_sml_btn;touch:grid_item_image=0.9;"
                + "click:button_confirm;longclick:views_chat_image;tap:Add to stickers;click:chat_emoji_btn;click:iv_emoticon_img");
        assertTrue(start.activity instanceof ChatActivity);
        assertEquals(1, EmoticonManager.Companion.getInstance().getCurrentEmoticon().size());
    }
}
