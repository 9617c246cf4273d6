/*
 * Empty abstract class; it declares no state and no behaviour.
 */
package ak.im.ui.activity;

public abstract class InitNotificationReceiver {}
