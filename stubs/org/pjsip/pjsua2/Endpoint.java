// Stand-in for pjsip's pjsua2 endpoint (native, not served): the library instance, here only its
// video device manager.
package org.pjsip.pjsua2;

public class Endpoint {
    private final VidDevManager vidDevManager = new VidDevManager();

    public VidDevManager vidDevManager() {
        return vidDevManager;
    }
}
