package compress;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import ak.im.utils.ImageCompressor;

/**
 * Makes a smaller copy of an image for sending: fitted within the app's largest side and saved
 * as a JPEG in the cache folder.
 */
public class Compressor {
    private final File cacheDir;

    private Compressor(Context context) {
        cacheDir = new File(context.getCacheDir(), "compressed");
    }

    public static Compressor with(Context context) {
        return new Compressor(context);
    }

    /** The compressed copy of the image at path. */
    public File get(String path) throws IOException {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("no cache folder " + cacheDir);
        }
        File source = new File(path);
        File dest = new File(cacheDir, "c_" + System.currentTimeMillis() + "_" + source.getName());
        String out = ImageCompressor.compress(path, 1.0, 1.0, dest.getAbsolutePath());
        if (out == null) {
            throw new IOException("not an image: " + path);
        }
        return new File(out);
    }
}
