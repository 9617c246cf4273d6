package ak.smack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of an XMPP error: the content of the {@code <text/>} inside {@code <error/>}.
 */
public final class ErrorTextParser {
    private static final Pattern TEXT = Pattern.compile("<text(?:\\s[^>]*)?>(.*?)</text>", Pattern.DOTALL);

    private ErrorTextParser() {
    }

    /** The error's text, unescaped; null when the XML holds none. */
    public static String parseErrorText(String xml) {
        if (xml == null) return null;
        Matcher m = TEXT.matcher(xml);
        if (!m.find()) return null;
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
