// Stand-in for the native AKC encryption library (not served): AES-256 key and IV sizes, and
// HKDF-SHA256 key derivation done in Java.
package com.view.akcencrypt.api;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AKCEncryptWrapper {
    private static final AKCEncryptWrapper INSTANCE = new AKCEncryptWrapper();
    private static final int KEY_LEN = 32;
    private static final int IV_LEN = 16;
    private static final int HASH_LEN = 32;

    private AKCEncryptWrapper() {
    }

    public static AKCEncryptWrapper getInstance() {
        return INSTANCE;
    }

    public int NativeEncryptKeyLen() {
        return KEY_LEN;
    }

    public int NativeEncryptIvLen() {
        return IV_LEN;
    }

    /** Derives length bytes from secret with HKDF-SHA256 (RFC 5869), with no salt and no info. */
    public byte[] NativeHKDF(byte[] secret, int length) {
        if (secret == null || length <= 0 || length > 255 * HASH_LEN) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(new byte[HASH_LEN], "HmacSHA256"));
            byte[] pseudoRandomKey = mac.doFinal(secret);
            mac.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
            byte[] out = new byte[length];
            byte[] block = new byte[0];
            int done = 0;
            for (int counter = 1; done < length; counter++) {
                mac.update(block);
                mac.update((byte) counter);
                block = mac.doFinal();
                int n = Math.min(block.length, length - done);
                System.arraycopy(block, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
