/*
 * Queues and runs attachment downloads for an attachment list and handles taps on its rows. One of
 * inflateData (mode 1) or inflateTransmissionData (any other mode) builds the adapter and stores
 * it in transmissionAdapter, which every later progress update uses, so one of them must run
 * before any tap. A tap either opens a file already on disk or calls addADownloadTask. That method
 * records the bean in downloadingTasks and calls checkWaitingTaskMayDownload, which starts
 * downloadAttach for the newest non-failed entry, but only while no entry has status 6. As a
 * result one download runs at a time, and each success or failure callback triggers the next pick.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.TransmissionBean;
import ak.im.ui.activity.IBaseActivity;
import im.ui.view.FileTransmissionAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.retrofit.FileDownloader;
import app.ui.adapter.AttachFileAdapter;
import download.DownloadCallback;
import handler.DocApprovalHandler;
import rx.RxObserver;
import presenter.AttachDownloadPresenter;
import views.AttachmentView;
import callback.TransmissionCallback;

import android.util.SparseArray;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Garderex;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AttachDownloadPresenterImpl extends BasePresenterImpl implements AttachDownloadPresenter {

    /**
     * Beans keyed by url.hashCode(). An entry stays here while it waits, while it runs and after
     * it fails; only a successful download removes it.
     */
    private SparseArray downloadingTasks;
    /**
     * Selects the adapter and click behaviour. Mode 1 uses FileTransmissionAdapter via
     * inflateData. Mode 3 adds details and the signature handler. Any other value uses
     * AttachFileAdapter without details.
     */
    private int mode;
    /**
     * Null until an inflate method runs; addADownloadTask, the download callbacks and
     * getPDFFilePath all dereference it.
     */
    private TransmissionCallback transmissionAdapter;
    private AttachmentView view;
    private IBaseActivity host;
    private String tag = "IAttachDownloadPresenterImpl";
    /**
     * Read only by onSignatureFileClick in mode 3, so it must be set through
     * configDocApprovalAndSignatureHandler before such a tap finds a local file.
     */
    private DocApprovalHandler docApprovalHandler = null;

    public AttachDownloadPresenterImpl(AttachmentView attachView, IBaseActivity iBaseActivity, int mode) {
        this.view = attachView;
        host = iBaseActivity;
        this.mode = mode;
        init();
    }

    /**
     * Row click for mode 1. The clicked view's tag must be the row's TransmissionBean. An existing
     * local file is opened; otherwise the bean is queued.
     */
    private void onDownloadClick(View view1) {
        TransmissionBean item = (TransmissionBean) view1.getTag();
        if (FileUtil.checkPathValid(item.localPath)) {
            openFile(item);
            return;
        } else {
            addADownloadTask(item);
        }
    }

    /**
     * Row click for the other modes. In mode 3, a file already on disk goes to the approval
     * handler under the "do-signature" key instead of being opened. Without a local file, a null
     * url is logged and dropped, because addADownloadTask keys on url.hashCode().
     */
    private void onSignatureFileClick(View view1) {
        TransmissionBean item = (TransmissionBean) view1.getTag();
        if (FileUtil.checkPathValid(item.localPath)) {
            if(mode == 3){
                this.docApprovalHandler.handleKV("do-signature",item.localPath);
            }else{
                openFile(item);
            }
            return;
        } else {
            if (item.url == null) {
                Log.w(tag, "illegal url do not download it");
                return;
            }
            addADownloadTask(item);
        }
    }


    private void openFile(TransmissionBean item) {
        GardeRexUtils.openFile(host.getActivity(), item.localPath);
    }


    private void init() {
        downloadingTasks = new SparseArray(5);
    }


    /**
     * A new url is stamped with System.nanoTime(), set to status 9 and shown, which makes it the
     * newest entry and so the next pick. A known url with status 7 and a valid file is opened and
     * returns without scheduling. A known url with status 8 is re-stamped and reset to 9, so a
     * failed download tapped again jumps ahead of older waiting entries. Every other path ends in
     * checkWaitingTaskMayDownload.
     */
    @Override
    public void addADownloadTask(TransmissionBean item) {
        // item.url must be non-null here, since its hash is the map key.
        if (downloadingTasks.get(item.url.hashCode()) == null) {
            //加入队列中
            item.startTime = System.nanoTime();
            item.status = 9;
            transmissionAdapter.updateProgress(item);
            downloadingTasks.put(item.url.hashCode(), item);
        } else {
            //已经在队列中
            if (item.status == 7 &&
                    FileUtil.checkPathValid(item.localPath)) {
                openFile(item);
                return;
            }

            if (item.status == 8) {
                item.startTime = System.nanoTime();
                item.status = 9;
                transmissionAdapter.updateProgress(item);
            }
            Log.w(tag, "your task is in waiting task");
        }
        checkWaitingTaskMayDownload();
    }


    @Override
    public void checkWaitingTaskMayDownload() {
        // The limit is one running entry. While a download has status 6, new entries wait until
        // that download's callbacks call this method again.
        if (getCurrentDownloadTaskCount() >= 1) {
            Log.w(tag, "download task is much enough ");
            return;
        }
        TransmissionBean bean = getHighestPriorityBean();
        if (bean != null) {
            downloadAttach(bean);
        }
    }



    @Override
    public void configDocApprovalAndSignatureHandler(DocApprovalHandler docApprovalHandler) {
        this.docApprovalHandler = docApprovalHandler;
    }

    /**
     * Sets status 6 before starting, so getCurrentDownloadTaskCount blocks a second start. Bytes
     * are written to a .tmp file, which is renamed to the final name only in onNext, so the final
     * path is written only after the downloader reports success.
     */
    public void downloadAttach(TransmissionBean downloadBean) {
        if (getCurrentDownloadTaskCount() >= 1) {
            host.showToast(R.string.attach_downloading_hint);
            return;
        }
        downloadBean.status = 6;

        DownloadCallback downloadCallback = new DownloadCallback() {
            private void updateProgressView(TransmissionBean transmissionBean) {
                transmissionAdapter.updateProgress(transmissionBean);
            }

            @Override
            public void receiveFileName(String fileName) {

            }

            @Override
            public boolean onRecvProgress(long currentLen, long totalLen, String fileName) {
                // The percent is truncated. For example, 512 of 2048 bytes gives 0.25 × 100 = 25,
                // and 2047 of 2048 gives 99.95, which becomes 99.
                int progress = (int) (currentLen * 1.0f / totalLen * 100);
                // An unchanged percent returns true without posting, so the adapter is redrawn at
                // most once per percent change.
                if (downloadBean.progress == progress)
                    return true;

                downloadBean.progress = progress;
                // The UI update goes through mainHandler from the base class. downloadBean is the
                // same object, so the adapter reads its latest progress when the post runs.
                mainHandler.post(() -> updateProgressView(downloadBean));
                return currentLen >= totalLen;
            }

            @Override
            public void onRecvResult(boolean success, String path, String fileName) {

            }
        };
        Reference<DownloadCallback> callbackReference = new WeakReference<>(downloadCallback);
        FileDownloader downloader = new FileDownloader(downloadBean.url,
                callbackReference.get(),
                null,true);
        // With urlMd5 "m" and name "a.pdf", the file is the cache path followed directly by
        // m/a.pdf.tmp, with no separator added between the cache path and urlMd5.
        File tmpFile = new File(FileUtil.getGlobalCachePath() + downloadBean.urlMd5 + File.separator + downloadBean.name + ".tmp");
        downloader.startDownloadFile(tmpFile,new RxObserver(){

            @Override
            public void onError(Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
                Log.w(tag, "download failed");
                // The bean becomes status 8 and stays in downloadingTasks. getHighestPriorityBean
                // then skips it, so the following check moves on to the next waiting entry; a
                // later tap resets it to 9.
                handleSomethingAfterDownloadFailed(downloadBean);
                downloader.removeCurrentProcessInterceptor();
                checkWaitingTaskMayDownload();
            }

            @Override
            public void onNext(Object value) {
                // On success, progress is forced to 100 and shown, and the .tmp file is renamed to
                // its final name. The success handler then removes the entry and starts the next
                // one.
                downloadBean.progress = 100;
                transmissionAdapter.updateProgress(downloadBean);
                tmpFile.renameTo(new File(FileUtil.getGlobalCachePath() + downloadBean.urlMd5 + File.separator + downloadBean.name));
                handleSomethingAfterDownloadSuccess(downloadBean);
                downloader.removeCurrentProcessInterceptor();
            }
        });
    }

    @Override
    public int getCurrentDownloadTaskCount() {
        int count = 0;
        for (int i = 0, size = downloadingTasks.size(); i < size; ++i) {
            TransmissionBean item = (TransmissionBean) downloadingTasks.get(downloadingTasks.keyAt(i));
            if (item.status == 6) {
                ++count;
            }
        }
        return count;
    }



    /**
     * The latest startTime wins, so the most recently queued task starts first. Failed entries
     * (status 8) are skipped. Returns null when no entry qualifies.
     */
    @Override
    public TransmissionBean getHighestPriorityBean() {
        TransmissionBean orderBean = null;
        for (int i = 0, size = downloadingTasks.size(); i < size; ++i) {
            TransmissionBean item = (TransmissionBean) downloadingTasks.get(downloadingTasks.keyAt(i));
            if (item.status == 8) {
                continue;
            }
            if (orderBean == null) {
                orderBean = item;
                continue;
            }
            // The comparison is strict, so on equal startTime the entry met first in ascending key
            // order stays.
            if (orderBean.startTime < item.startTime) {
                orderBean = item;
            }
        }
        return orderBean;
    }

    @Override
    public String getPDFFilePath() {
        // Returns the first adapter row's localPath, or an empty string when the list is empty.
        List<TransmissionBean> fileList = transmissionAdapter.getList();
        if (fileList.isEmpty()) {
            return "";
        }
        return fileList.get(0).localPath;
    }




    @Override
    public void handleSomethingAfterDownloadFailed(TransmissionBean downloadBean) {
        downloadBean.status = 8;
        transmissionAdapter.updateProgress(downloadBean);
    }



    @Override
    public void handleSomethingAfterDownloadSuccess(TransmissionBean downloadBean) {
        // Removal uses the same url hash that addADownloadTask stored as the key, which frees the
        // single running slot for the next pick.
        downloadingTasks.remove(downloadBean.url.hashCode());
        checkWaitingTaskMayDownload();
    }

    /**
     * Acts only in mode 1; every other mode builds its list through inflateTransmissionData
     * instead.
     */
    @Override
    public void inflateData(List<Garderex.AttachmentInfo> attachmentList, JSONArray pageData){
        if(mode == 1){
            FileTransmissionAdapter fileTransmissionAdapter = new FileTransmissionAdapter(this.host.getContext());
            view.inflateRecyclerView(fileTransmissionAdapter);
            this.transmissionAdapter = fileTransmissionAdapter;
            fileTransmissionAdapter.initData(attachmentList,pageData);
            fileTransmissionAdapter.setDownloadClick(this::onDownloadClick);
        }
    }



    @Override
    public void inflateTransmissionData(ArrayList<TransmissionBean> fileList) {
        // Mode 1 is handled by inflateData, so this method returns without building anything.
        if (mode == 1) {
            return;
        }


        // Built in download mode with setUpload(false). In mode 3 it also shows details, and taps
        // route to onSignatureFileClick.
        AttachFileAdapter fileTransmissionAdapter = new AttachFileAdapter(this.host.getContext(), fileList);
        fileTransmissionAdapter.setUpload(false);
        if (mode == 3) {
            fileTransmissionAdapter.setNeedShowDetails(true);
        }
        this.transmissionAdapter = fileTransmissionAdapter;
        view.inflateRecyclerView(fileTransmissionAdapter);
        fileTransmissionAdapter.setDownloadClick(this::onSignatureFileClick);
    }








}
