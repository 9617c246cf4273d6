package im.ui.view;

import ak.im.module.AKBot;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

/**
 * The bots, sorted by their index letter, as a ServiceAccountAdapter shows them.
 */
public class BotAdapter extends ServiceAccountAdapter<AKBot> {
    public BotAdapter(Context context, List<AKBot> bots) {
        super(context, bots);
    }

    @Override
    char letterOf(AKBot bot) {
        String letters = bot.getSortLetters();
        return TextUtils.isEmpty(letters) ? '#' : Character.toUpperCase(letters.charAt(0));
    }
}
