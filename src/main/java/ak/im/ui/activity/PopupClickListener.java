package ak.im.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Captures the popup and its title and subtitle views at creation. Each click then goes to
 * AttachFilesFragment.handlePopupClick together with the clicked view.
 */
public final class PopupClickListener implements View.OnClickListener {
  public final AttachFilesFragment owner;

  public final PopupWindow popupWindow;

  public final TextView titleText;

  public final ImageView titleIcon;

  public final TextView subtitleText;

  public final ImageView subtitleIcon;

  public PopupClickListener(AttachFilesFragment owner, PopupWindow popupWindow,
      TextView titleText, ImageView titleIcon, TextView subtitleText, ImageView subtitleIcon) {
    this.owner = owner;
    this.popupWindow = popupWindow;
    this.titleText = titleText;
    this.titleIcon = titleIcon;
    this.subtitleText = subtitleText;
    this.subtitleIcon = subtitleIcon;
  }

  @Override
  public final void onClick(View v) {
    AttachFilesFragment.handlePopupClick(owner, popupWindow, titleText, titleIcon, subtitleText, subtitleIcon, v);
  }
}
