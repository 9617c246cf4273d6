// Stand-in for the app's IM server: answers IQs of one namespace sent to the server, such as the
// app's own protocol requests, <NAME xmlns='urn:xmpp:garderex:NAME'>BASE64</NAME>.
package imserver;

@FunctionalInterface
public interface IqHandler {

    /**
     * Returns the text of the result's child element, which has the request child's name and
     * namespace (null for a result with no child). Throw IqError for a given error condition;
     * any other exception gives internal-server-error.
     */
    String handle(Request request) throws Exception;

    /** An IQ request as the server got it. */
    final class Request {
        public final String fromBare;
        public final String fromFull;
        public final String type; // get or set
        public final String id;
        public final String name; // of the child element
        public final String namespace;
        public final String text; // the child's character data, entities decoded
        public final String innerXml; // the child's content as XML

        Request(String fromBare, String fromFull, String type, String id, String name,
                String namespace, String text, String innerXml) {
            this.fromBare = fromBare;
            this.fromFull = fromFull;
            this.type = type;
            this.id = id;
            this.name = name;
            this.namespace = namespace;
            this.text = text;
            this.innerXml = innerXml;
        }
    }

    /** An error answer with an RFC 6120 stanza error condition, such as item-not-found. */
    final class IqError extends Exception {
        public final String condition;

        public IqError(String condition, String text) {
            super(text);
            this.condition = condition;
        }
    }
}
