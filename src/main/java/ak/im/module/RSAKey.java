package ak.im.module;

/**
 * An RSA key pair: modulus, private exponent and the public key.
 */
public class RSAKey {
    private String n;
    private String d;
    private String publicKey;

    public RSAKey() {
    }

    public RSAKey(String n, String d) {
        this.n = n;
        this.d = d;
    }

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
