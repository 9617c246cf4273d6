package org.pjsip.pjsua2.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.tee3.avd.VideoRenderer;

/**
 * One video tile of a conference call: a surface the renderer draws on, the id of the video it
 * shows (none while free) and the owner's name at the bottom.
 */
public class T3VideoView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final TextView nickTxt;
    private final VideoRenderer render = new VideoRenderer();
    /** The id of the video shown here; null while the tile is free. */
    public String videoId;

    public T3VideoView(Context context) {
        this(context, null);
    }

    public T3VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        nickTxt = new TextView(context);
        nickTxt.setTextColor(0xffffffff);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        addView(nickTxt, lp);
    }

    public VideoRenderer getRender() {
        return render;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean hasVideo() {
        return videoId != null && !videoId.isEmpty();
    }

    /** Shows the video videoId of the user nick here; null frees the tile. */
    public void setVideo(String videoId, String nick) {
        this.videoId = videoId;
        nickTxt.setText(nick == null ? "" : nick);
    }

    /** Sets the owner's name line's height, in pixels, and text size, in sp. */
    public void setNickTxt(int height, int textSize) {
        nickTxt.setHeight(height);
        nickTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void displayNick() {
        nickTxt.setVisibility(VISIBLE);
    }

    public void hideNick() {
        nickTxt.setVisibility(GONE);
    }

    /** Draws this tile over the others, as small tiles over the big one. */
    public void setZOrderOnTop(boolean onTop) {
        surfaceView.setZOrderMediaOverlay(onTop);
    }
}
