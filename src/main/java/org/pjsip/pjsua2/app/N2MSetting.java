package org.pjsip.pjsua2.app;

import cn.tee3.avd.MVideo;

/**
 * Media settings of conference video calls: the camera a published video is taken from.
 */
public class N2MSetting {
    private static final N2MSetting INSTANCE = new N2MSetting();

    private MVideo.CameraType currCameraType = MVideo.CameraType.front;

    public static N2MSetting getInstance() {
        return INSTANCE;
    }

    public MVideo.CameraType getCurrCameraType() {
        return currCameraType;
    }
}
