package ak.im.module;

/**
 * A notice about another box (server) shown as a banner.
 */
public class OtherBoxNotice {
}
