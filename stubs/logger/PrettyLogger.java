// Stand-in for the pretty-printing logger library (not served): prints tagged JSON and XML,
// indented, to Android's log.
package logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class PrettyLogger {
    private static final String DEFAULT_TAG = "PRETTY_LOGGER";
    private static final ThreadLocal<String> ONCE_TAG = new ThreadLocal<>();

    private PrettyLogger() {
    }

    /** Sets the tag of the next line this thread logs. */
    public static void t(String tag) {
        ONCE_TAG.set(tag);
    }

    public static void json(String json) {
        String out = json;
        try {
            String trimmed = json == null ? "" : json.trim();
            if (trimmed.startsWith("{")) {
                out = new JSONObject(trimmed).toString(2);
            } else if (trimmed.startsWith("[")) {
                out = new JSONArray(trimmed).toString(2);
            }
        } catch (Exception e) {
            out = "Invalid Json: " + json;
        }
        print(out);
    }

    public static void xml(String xml) {
        String out = xml;
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
            out = writer.toString();
        } catch (Exception e) {
            out = "Invalid xml: " + xml;
        }
        print(out);
    }

    /**
     * Writes a single plain debug entry under the one-time tag or the default; the library itself
     * frames each message in a border with thread and caller lines, which this stub never adds.
     */
    private static void print(String text) {
        String tag = ONCE_TAG.get();
        ONCE_TAG.remove();
        android.util.Log.d(tag == null ? DEFAULT_TAG : tag, text);
    }
}
