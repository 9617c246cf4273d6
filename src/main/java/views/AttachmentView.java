package views;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A screen that shows a list of attachments.
 */
public interface AttachmentView {
    /** The list the attachments are shown in. */
    RecyclerView recyclerView();

    /** Shows the attachments through this adapter. */
    void inflateRecyclerView(RecyclerView.Adapter adapter);
}
