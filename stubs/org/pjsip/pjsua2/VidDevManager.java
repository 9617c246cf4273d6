// Stand-in for pjsip's pjsua2 video device manager (native, not served): remembers the
// orientation asked for each capture device; no camera is driven.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

public class VidDevManager {
    private final Map<Integer, Integer> orientations = new HashMap<>();

    public void setCaptureOrient(int devId, int orient, boolean keep) throws Exception {
        orientations.put(devId, orient);
    }
}
