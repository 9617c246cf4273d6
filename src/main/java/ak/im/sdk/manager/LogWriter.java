package ak.im.sdk.manager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Buffers log lines and appends them to the day's file in the log folder.
 */
public class LogWriter {
    private static final int FLUSH_LINES = 64;
    private static final LogWriter INSTANCE = new LogWriter();

    private final StringBuilder buffer = new StringBuilder();
    private int lines;
    private File dir;

    public static LogWriter getInstance() {
        return INSTANCE;
    }

    public synchronized void init(File logDir) {
        logDir.mkdirs();
        dir = logDir;
    }

    public synchronized void writeToBuffer(String tag, String content, String level) {
        buffer.append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                .append(' ').append(level).append(' ').append(tag).append(": ").append(content).append('\n');
        if (++lines >= FLUSH_LINES) flush();
    }

    /** Appends what is buffered to today's file; keeps it buffered while there is no folder. */
    public synchronized void flush() {
        if (dir == null || buffer.length() == 0) return;
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(buffer.toString());
            buffer.setLength(0);
            lines = 0;
        } catch (IOException e) {
            android.util.Log.w("LogWriter", "cannot write " + file + ": " + e);
        }
    }

    /** The folder the log files are written to; null before init. */
    public synchronized File getLogDir() {
        return dir;
    }
}
