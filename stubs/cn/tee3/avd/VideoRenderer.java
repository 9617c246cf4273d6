// Stand-in for the AVD media engine's video renderer (not served): holds how a picture is to
// be scaled; no video reaches it here.
package cn.tee3.avd;

public class VideoRenderer {
    private ScalingType scalingType = ScalingType.Scale_Aspect_Fit;

    private Callbacks callbacks;

    public void setScalingType(ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Lets go of the picture target; the renderer draws nothing after this. */
    public void dispose() {
        callbacks = null;
    }

    /** Told about the pictures drawn. */
    public interface Callbacks {
    }

    public enum ScalingType {
        Scale_Aspect_Fit, Scale_Aspect_Full
    }
}
