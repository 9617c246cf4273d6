package ak.im.module;

/**
 * A group chat.
 */
public class Group {
}
