// Stand-in for pjsip's pjsua2 video window (native, not served): remembers the surface a call's
// video is to be drawn on; no native video engine draws here.
package org.pjsip.pjsua2;

import android.view.Surface;

public class VideoWindow {
    private Surface surface;

    public void setWindow(VideoWindowHandle handle) throws Exception {
        surface = handle == null ? null : handle.getHandle().getWindow();
    }
}
