package im.ui.view;

import ak.im.module.AKChannel;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

/**
 * The channels, in the order given, indexed by the first letter of their names, as a
 * ServiceAccountAdapter shows them.
 */
public class ChannelListAdapter extends ServiceAccountAdapter<AKChannel> {
    public ChannelListAdapter(Context context, List<AKChannel> channels) {
        super(context, channels);
    }

    /** The first character of the nickname (or name) when it is a letter A to Z, else '#'. */
    @Override
    char letterOf(AKChannel channel) {
        String text = TextUtils.isEmpty(channel.nick) ? channel.name : channel.nick;
        char c = TextUtils.isEmpty(text) ? '#' : Character.toUpperCase(text.charAt(0));
        return c >= 'A' && c <= 'Z' ? c : '#';
    }
}
