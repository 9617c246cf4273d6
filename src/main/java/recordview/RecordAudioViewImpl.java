package recordview;

import ak.im.ui.activity.IBaseActivity;

import callback.RecordAudioView;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * The voice recording panel of a chat screen: the record button of its layout.
 */
public class RecordAudioViewImpl implements RecordAudioView {
    private final IBaseActivity host;

    public RecordAudioViewImpl(IBaseActivity host) {
        this.host = host;
    }

    @Override
    public View recordImage() {
        Context context = host.getContext();
        if (context instanceof Activity) {
            return ((Activity) context).findViewById(app.im.R.id.voice_record_img);
        }
        return null;
    }
}
