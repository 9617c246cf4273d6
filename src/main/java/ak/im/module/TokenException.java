package ak.im.module;

/**
 * The server refused to give an upload token.
 */
public class TokenException extends RuntimeException {
}
