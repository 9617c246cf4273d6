/*
 * Abstract class with no members; it adds nothing beyond Object.
 */
package im.ui.view;

public abstract class AbstractPlaceholder {
}
