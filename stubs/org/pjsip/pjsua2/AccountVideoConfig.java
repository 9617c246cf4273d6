// Stand-in for pjsip's pjsua2 account video settings (native, not served): the capture device
// used by default (pjsip's number for the default device is -1).
package org.pjsip.pjsua2;

public class AccountVideoConfig {
    private int defaultCaptureDevice = -1;

    public int getDefaultCaptureDevice() {
        return defaultCaptureDevice;
    }

    public void setDefaultCaptureDevice(int defaultCaptureDevice) {
        this.defaultCaptureDevice = defaultCaptureDevice;
    }
}
