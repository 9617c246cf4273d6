package ak.im.module;

/**
 * An HTTP request failed; the message is shown to the user as it is.
 */
public class AKHttpException extends Exception {
}
