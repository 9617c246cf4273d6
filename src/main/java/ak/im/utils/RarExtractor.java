package ak.im.utils;

import com.github.junrar.Junrar;
import com.github.junrar.exception.RarException;

import java.io.File;
import java.io.IOException;

/**
 * Unpacks rar archives.
 */
public final class RarExtractor {
    private RarExtractor() {
    }

    /** Unpacks every entry of the archive into the folder. */
    public static void extract(String rarPath, String destFolder) throws IOException, RarException {
        File dest = new File(destFolder);
        if (!dest.exists()) dest.mkdirs();
        Junrar.extract(new File(rarPath), dest);
    }
}
