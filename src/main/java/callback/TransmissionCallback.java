package callback;

import android.view.View;

import java.util.List;

import ak.im.module.TransmissionBean;
import presenter.UploadPresenter;

/**
 * A list of files being uploaded or downloaded, as the presenters that move them update it.
 */
public interface TransmissionCallback {
    List<TransmissionBean> getList();

    /** The number of files, not counting the "add" item. */
    int getRealCount();

    boolean isAttachInList(String path);

    void addOneItem(TransmissionBean bean);

    void removeOneItem(TransmissionBean bean);

    void updateProgress(TransmissionBean bean);

    void addAddFileClickListener(View.OnClickListener listener);

    void addFileClickListener(View.OnClickListener listener);

    void addRemoveClickListener(View.OnClickListener listener);

    void setDownloadClick(View.OnClickListener listener);

    UploadPresenter returnUploadPresenter();
}
