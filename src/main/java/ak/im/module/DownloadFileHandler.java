/*
 * Receives download state messages on an Android Handler and routes them to whichever UI is
 * attached. Each message carries a DownloadInfo in obj and a state code in what: 2 for progress, 3
 * for finished, 5 for failed, and 4 is also forwarded on the chat path. Only messages whose unique
 * id equals the tag given at construction are handled. An attachment-management activity gets its
 * list rows updated directly; otherwise a DownloadCallback, if set, gets the state, and without
 * one the state is posted as an event and pushed to every registered chat adapter container.
 */
package ak.im.module;

import app.im.R;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.IBaseActivity;
import im.ui.view.AttachFileManageAdapter;
import im.ui.view.ChatAdapter;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.event.DownloadEvent;

import chatview.AdapterContainer;

import java.util.ArrayList;

import download.DownloadCallback;

public class DownloadFileHandler extends Handler {
    private static final String TAG = "DownloadFileHandler";
    /**
     * Chat adapter containers to refresh. Only the container constructor or registerView creates
     * the list, so it stays null for activity-based handlers until a view is registered.
     */
    private ArrayList<AdapterContainer> mViews;
    private Activity mActivity;
    /**
     * When set, it takes over the chat path and no event is posted and no adapter updated.
     */
    private DownloadCallback       listener = null;
    /**
     * Id of the one download this handler answers to, compared with DownloadInfo.getUniID; it must
     * not be null when a message arrives.
     */
    String tag;
    public DownloadFileHandler(String tag, AdapterContainer chatAdapter){
        this.tag = tag;
        mViews = new ArrayList<>(3);
        mViews.add(chatAdapter);
    }

    public DownloadFileHandler(String tag, Activity activity, DownloadCallback listener){
        this.tag = tag;
        this.mActivity = activity;
        this.listener = listener;
    }

    public DownloadFileHandler(String tag, Activity activity){
        this.tag = tag;
        this.mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Assumes each message sent here carries a DownloadInfo, or null, in obj.
        DownloadInfo info = (DownloadInfo) msg.obj;
        Log.debug(TAG, "lwxdownload activity " + (mActivity == null?"null":mActivity.getLocalClassName()));

        // Messages without info, or for another download, are ignored.
        if(null != info && tag.equals(info.getUniID())) {
            if (mActivity instanceof AttachManageActivity){
                //下载的管理界面
                AttachFileManageAdapter.ViewHolder holder = ((AttachManageActivity)mActivity).getViewHolderByPos(info.getPos());
                if(holder != null) {
                    if (2 == msg.what) {
                        holder.getProgressBar().setVisibility(View.VISIBLE);
                        holder.getProgressShow().setVisibility(View.VISIBLE);
                        // Truncated percentage of bytes so far over total: 512 of 2048 gives 0.25
                        // * 100 = 25.
                        int pg = (int) ((float) info.getCurrentProgerss() / info.getTotal() * 100);
                        holder.getProgressBar().setProgress(pg);
                        holder.getProgressShow().setText(pg+"%");
                        holder.getFileDownloadState().setText(ResourceUtils.getString(mActivity, R.string.downloading));
                        holder.getFileDownloadState().setTextColor(mActivity.getResources().getColor(R.color.main_green));

                    } else if (3 == msg.what) {
                        holder.getProgressBar().setVisibility(View.GONE);
                        holder.getProgressShow().setVisibility(View.GONE);
                        holder.getFileDownloadState().setText(ResourceUtils.getString(mActivity, R.string.file_downloaded));
                        holder.getFileDownloadState().setTextColor(mActivity.getResources().getColor(R.color.main_green));
                    } else if (5 == msg.what) {
                        holder.getProgressBar().setVisibility(View.GONE);
                        holder.getProgressShow().setVisibility(View.GONE);
                        holder.getFileDownloadState().setText(ResourceUtils.getString(mActivity, R.string.file_undownload));
                        holder.getFileDownloadState().setTextColor(mActivity.getResources().getColor(R.color.red));
                    }
                }
            }else {
                //聊天界面
                if(listener != null){
                    if (2 == msg.what) {
                        listener.onRecvProgress(info.getCurrentProgerss(), info.getTotal(), info.getUniID());
                    } else if (3 == msg.what) {
                        listener.onRecvResult(true, info.getUniID(), "");
                    }else if (5 == msg.what) {
                        listener.onRecvResult(false, info.getUniID(), "");
                    }
                    // Returning here means a handler with a callback never posts events or touches
                    // registered adapters.
                    return;
                }
                if(2 == msg.what){
                    // Progress events carry current and total; finish, failure and code 4 events
                    // carry zeros and only the id.
                    EventBusUtils.sendEvent(new DownloadEvent(msg.what,
                            info.getCurrentProgerss(),info.getTotal(),info.getUniID()));
                }else if(3 == msg.what || 5 == msg.what
                        || 4 == msg.what){
                    EventBusUtils.sendEvent(new DownloadEvent(msg.what,0L,0L,info.getUniID()));

                }
                // Handlers built with an activity and no registered views stop after posting the
                // event.
                if(mViews == null){
                    return;
                }
                for (AdapterContainer container : mViews) {
                    ChatAdapter chatAdapter = container.getAdapter();
                    if(chatAdapter != null){
                        // Each container's adapter re-renders the item for this download; an empty
                        // adapter is only logged.
                        chatAdapter.updateItemWhenDownloadingFile(info);
                    }else{
                        Log.w(TAG, "download handler is null");
                    }
                }
            }
        }
    }

    /**
     * Creates the list on first use, so activity-based handlers can also drive chat adapters; the
     * same container can be added more than once.
     */
    public void registerView(AdapterContainer container){
        if(mViews == null){
            mViews = new ArrayList<>(3);
        }
        mViews.add(container);
    }

    /**
     * Shows des in a dialog on the UI thread, so it can be called from a worker thread; nothing
     * happens when the activity is missing or finishing.
     */
    public void showFailedDialog(final String des){
        if(mActivity == null || mActivity.isFinishing())return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null) {
                    // Activities that implement IBaseActivity use their own alert dialog; others
                    // get an AKeyDialog whose submit button only dismisses it.
                    if (mActivity instanceof IBaseActivity) {
                        ((IBaseActivity) mActivity).showAlertDialog(des, v -> ((IBaseActivity) mActivity).dismissAlertDialog());
                    } else {
                        AKeyDialog dialog = new AKeyDialog(mActivity);
                        dialog.setTip(des);
                        dialog.setPositiveButton(ResourceUtils.getString(mActivity, R.string.submit), v -> dialog.dismiss());
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Removes one occurrence of the container; with no list yet it does nothing.
     */
    public void unregisterView(AdapterContainer container){
        if(mViews == null){
            return;
        }
        mViews.remove(container);
    }
}
