package view;

import ak.im.ui.activity.IBaseActivityProvider;

/**
 * The "more user info" screen: the switch for receiving the user's messages.
 */
public interface IMoreUserInfoView extends IBaseActivityProvider {
    boolean isChecked4ReceiveMessage();

    /** Sets the switch without firing its listener. */
    void setCheckedImmediatelyNoEvent(boolean receiveMsg);
}
