/*
 * Biometric prompt callback that decrypts stored bytes once the user authenticates. It takes the
 * cipher unlocked by the prompt, decrypts the held bytes with it and writes the plaintext into the
 * given text view. The error and failure callbacks only defer to the base class.
 */
package ak.im.utils;

import im.ui.view.EditableTextView;
import ak.im.uitls.AKTools;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import javax.crypto.Cipher;

class GardeRexUtils$BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    final byte[] encryptedData;
    final EditableTextView textView;

    GardeRexUtils$BiometricAuthCallback(byte[] bArr, EditableTextView editableTextView) {
        this.encryptedData = bArr;
        this.textView = editableTextView;
    }

    @Override
    public void onAuthenticationError(int errCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errCode, errString);
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        try {
            // The cipher comes from the crypto object the prompt was started with. If there is
            // none, this line throws and control goes to the catch below.
            Cipher cipher = result.getCryptoObject().getCipher();
            String decryptData = AKTools.decryptDataAfterAuthentication(encryptedData, cipher);
            Log.i(GardeRexUtils.TAG, "onAuthenticationSucceeded decryptDataAfterAuthentication");
            textView.setText(decryptData);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
    }
}
