/*
 * Declares an abstract class with no fields or methods, usable only through subclasses.
 */
package ak.im.ui.activity;

public abstract class BaseVoteHelper {
}
