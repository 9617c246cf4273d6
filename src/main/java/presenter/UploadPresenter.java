package presenter;

import android.net.Uri;

import com.asim.protobuf.Garderex;

import java.util.List;

import ak.im.module.TransmissionBean;

/**
 * Picks files and uploads them as the attachments of a vote, a review or a workflow field.
 */
public interface UploadPresenter {
    boolean isAllowAddAttach();

    void startPickFile(String type);

    void addOneUploadFileTask(Uri uri);

    boolean isUploading();

    List<TransmissionBean> getUploadedTransmissionBean();

    List<TransmissionBean> getUploadFailedAttachs();

    List<Garderex.AttachmentInfo> getUploadedAttachs();
}
