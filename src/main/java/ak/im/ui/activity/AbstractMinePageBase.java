/*
 * Declares an empty abstract class in the activity package, with no members.
 */
package ak.im.ui.activity;

public abstract class AbstractMinePageBase {

}
