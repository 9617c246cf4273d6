package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A chat's picture buttons, from the README's start command: each says its word and looks unlike its neighbours. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatButtonsJobTest {
    /** "Emoji" opens the emoji panel, then "Add" the add panel; the emoji and add buttons beside each other look different. */
    @Test
    public void theChatsButtonsAreTappedByTheirWords() throws Throwable {
        AppStart start = new AppStart();
        start.run("", AppStart.SIGNED_IN + "bob:say=hi;click:tab_message_layout;tap:Bob;tap:Emoji;tap:Stickers;tap:Add");
        assertEquals(View.VISIBLE, start.activity.findViewById(R.id.ll_add_operation).getVisibility());
        assertEquals(View.GONE, start.activity.findViewById(R.id.ll_facechoose).getVisibility());
        ImageView emoji = start.activity.findViewById(R.id.chat_emoji_btn), add = start.activity.findViewById(R.id.chat_add_more_btn);
        assertNotEquals(emoji.getDrawable().getConstantState(), add.getDrawable().getConstantState());
    }
}
