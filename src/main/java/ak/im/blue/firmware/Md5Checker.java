package ak.im.blue.firmware;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a downloaded file against the MD5 it was published with.
 */
public final class Md5Checker {
    private Md5Checker() {
    }

    /** Whether the file's MD5 is the given one (hex, any case). */
    public static boolean checkMD5(String md5, File file) throws IOException {
        if (md5 == null || file == null || !file.isFile()) return false;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) sb.append(String.format("%02x", b & 0xff));
        return sb.toString().equalsIgnoreCase(md5.trim());
    }
}
