// Stand-in for pjsip's pjsua2 window handle (native, not served): the Android surface video is
// drawn on, or null for none.
package org.pjsip.pjsua2;

import android.view.Surface;

public class WindowHandle {
    private Surface window;

    public void setWindow(Surface window) {
        this.window = window;
    }

    public Surface getWindow() {
        return window;
    }
}
