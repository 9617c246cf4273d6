package ak.im.module;

/**
 * An operation offered in the key menu.
 */
public class AKeyMenuOperation {
}
