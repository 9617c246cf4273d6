package ak.im.module;

/**
 * An app of a third party that can be opened from this app.
 */
public class ThirdAppInfo {
}
