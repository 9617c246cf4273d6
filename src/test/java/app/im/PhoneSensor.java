package app.im;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.Executor;

/**
 * The phone's fingerprint sensor as the start command plays it (a Robolectric shadow of the system's
 * prompt): the prompt that the app shows waits for the owner's finger, which unlocks the prompt's
 * crypto object, as the sensor does.
 */
@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.R)
public class PhoneSensor {
    /** The answer of the prompt shown, to the owner's finger; null when none is shown. */
    private static volatile Runnable waiting;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        Runnable answer = () -> executor.execute(() -> callback.onAuthenticationSucceeded(result));
        waiting = answer;
        if (cancel != null) cancel.setOnCancelListener(() -> {
            if (waiting == answer) waiting = null;
        });
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    /** The owner's finger on the sensor; false when no prompt waits for it. */
    public static boolean finger() {
        Runnable answer = waiting;
        waiting = null;
        if (answer == null) return false;
        answer.run();
        return true;
    }
}
