package ak.im.ui.activity;

import android.view.View;

class CloseDialogListener implements View.OnClickListener {
    final ChatActivity chatActivity;

    CloseDialogListener(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    @Override
    public void onClick(View v) {
        // knowDialog must be non-null when this is tapped.
        chatActivity.knowDialog.dismiss();
    }
}
