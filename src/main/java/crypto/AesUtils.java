package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption of data the server encrypted: ECB for complaint texts and images, GCM for the
 * values of report links.
 */
public final class AesUtils {
    private AesUtils() {
    }

    /** Decrypts data with AES/ECB/PKCS5Padding under key. */
    public static byte[] ecbModeDecryption(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * Decrypts Base64 text with AES/GCM (128-bit tag). key and nonce are Base64, aad is the
     * associated text the encryption was bound to. Returns the UTF-8 plain text.
     */
    public static String decryptGcm(String data, String key, String nonce, String aad) throws Exception {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        byte[] iv = Base64.decode(nonce, Base64.DEFAULT);
        byte[] cipherText = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        if (aad != null) {
            cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        }
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
