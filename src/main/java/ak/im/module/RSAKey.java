package ak.im.module;

/**
 * An RSA key pair: modulus, private exponent and the public key.
 */
public class RSAKey {
    private String n;
    private String d;
    private String publicKey;

    public String getN() {
        return n;
    }

    public String getD() {
        return d;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
