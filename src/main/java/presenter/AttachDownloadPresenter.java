/*
 * Declares a download queue for attachment beans: they are added one at a time or as a list,
 * counted, and the highest-priority one is picked. Each finished download is reported with its
 * bean as a success or a failure.
 */
package presenter;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.TransmissionBean;

/**
 * Queues and runs the downloads of a vote's, review's or approval's attachments and feeds their
 * list.
 */
public interface AttachDownloadPresenter {
    void addADownloadTask(TransmissionBean item);

    void checkWaitingTaskMayDownload();

    int getCurrentDownloadTaskCount();

    TransmissionBean getHighestPriorityBean();

    String getPDFFilePath();

    void handleSomethingAfterDownloadFailed(TransmissionBean downloadBean);

    void handleSomethingAfterDownloadSuccess(TransmissionBean downloadBean);

    /**
     * Takes the protobuf attachment list together with a fastjson array of page data.
     */
    void inflateData(List<Garderex.AttachmentInfo> attachmentList, JSONArray pageData);

    void inflateTransmissionData(ArrayList<TransmissionBean> fileList);

    void configDocApprovalAndSignatureHandler(handler.DocApprovalHandler docApprovalHandler);
}
