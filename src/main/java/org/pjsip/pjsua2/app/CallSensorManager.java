package org.pjsip.pjsua2.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor during a call and tells its director when the phone comes near the
 * face or moves away, while the director wants it and the call is not on the loudspeaker.
 */
public class CallSensorManager implements SensorEventListener {

    /** The screen that reacts to the proximity sensor. */
    public interface ProximityDirector {
        boolean shouldActivateProximity();

        void onProximityTrackingChanged(boolean isNear);
    }

    private final ProximityDirector director;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private boolean tracking;
    private boolean lastNear;

    public CallSensorManager(Context context, ProximityDirector director) {
        this.director = director;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /** Starts listening, if the director wants it and the device has the sensor. */
    public void startTracking() {
        updateProximitySensorMode();
    }

    public void stopTracking() {
        if (tracking && sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        tracking = false;
    }

    /** Listens or stops listening as the director and the call's loudspeaker now require. */
    public void updateProximitySensorMode() {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        boolean wanted = director.shouldActivateProximity() && proximitySensor != null
                && (call == null || !call.isLoudspeaker() && !call.isOutputVideo());
        if (wanted && !tracking) {
            tracking = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!wanted && tracking) {
            stopTracking();
            if (lastNear) {
                lastNear = false;
                director.onProximityTrackingChanged(false);
            }
        }
    }

    /** Stops listening and tells the director the phone is away, after delayMs milliseconds. */
    public void release(int delayMs) {
        stopTracking();
        if (lastNear) {
            lastNear = false;
            if (delayMs <= 0) {
                director.onProximityTrackingChanged(false);
            } else {
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                        () -> director.onProximityTrackingChanged(false), delayMs);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values == null || event.values.length == 0) {
            return;
        }
        float distance = event.values[0];
        boolean near = distance < Math.min(5f, proximitySensor.getMaximumRange());
        if (near != lastNear) {
            lastNear = near;
            director.onProximityTrackingChanged(near);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
