// Stand-in for pjsip's pjsua2 video window handle (native, not served): wraps the window handle.
package org.pjsip.pjsua2;

public class VideoWindowHandle {
    private final WindowHandle handle = new WindowHandle();

    public WindowHandle getHandle() {
        return handle;
    }
}
