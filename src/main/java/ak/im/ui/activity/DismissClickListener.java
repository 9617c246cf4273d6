package ak.im.ui.activity;

import android.view.View;

/**
 * Closes the activity's visibleDayDialog, which must be set before a click.
 */
class DismissClickListener implements View.OnClickListener{
    final GroupInfoActivity activity;
    DismissClickListener(GroupInfoActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        activity.visibleDayDialog.dismiss();
    }
}
