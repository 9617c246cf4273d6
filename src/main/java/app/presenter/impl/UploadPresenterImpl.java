/*
 * Each picked file becomes a TransmissionBean in the adapter, whose list is the only record of the
 * attachments and their state. An UploadTask reports back through its callback, and update applies
 * each report to the bean through mainHandler. Status moves from 1 when the bean is added, to 2
 * while progress comes in, to 3 with a URL on success, or to 4 on failure or removal. The query
 * methods read the adapter's list, so what they return always matches the rows shown.
 */
package app.presenter.impl;

import ak.im.module.TransmissionBean;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.Log;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import im.ui.view.FileTransmissionAdapter;
import presenter.UploadPresenter;
import task.UploadCallback;
import task.UploadTask;
import views.AttachmentView;

/**
 * The attachments of a vote or a review being written in a group: files picked on the device
 * (their result comes back to the screen as request 13) are uploaded one by one to the server's
 * file store and listed with their progress; a row's button takes a file off the list.
 */
public class UploadPresenterImpl extends BasePresenterImpl implements UploadPresenter {
    /** The request code under which the picked file comes back to the screen. */
    public static final int PICK_FILE_REQUEST = 13;
    /** The most attachments one vote or review carries. */
    public static final int MAX_ATTACHMENTS = 9;
    private static final String TAG = "UploadPresenterImpl";

    private final IBaseActivity host;
    private final String groupSimpleName;
    /**
     * Holds the beans; every query below walks its list, and a bean taken off it no longer counts
     * anywhere.
     */
    private final FileTransmissionAdapter adapter;

    /** For the attachments shown by the view, of a vote or review in the group; mode 1 is the one there is: writing one. */
    public UploadPresenterImpl(AttachmentView view, IBaseActivity host, String groupSimpleName, int mode) {
        this.host = host;
        this.groupSimpleName = groupSimpleName;
        adapter = new FileTransmissionAdapter(host.getContext());
        // The remove listener is set before the adapter is attached to the view.
        adapter.addRemoveClickListener(this::onRemoveClick);
        view.inflateRecyclerView(adapter);
    }

    private void onRemoveClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof TransmissionBean) {
            TransmissionBean bean = (TransmissionBean) tag;
            // an upload in progress goes on, but its result is no longer listed
            bean.status = 4;
            adapter.removeOneItem(bean);
        }
    }

    @Override
    public boolean isAllowAddAttach() {
        // With 9 rows listed, picking a tenth file is refused and a toast names the limit.
        if (adapter.getRealCount() >= MAX_ATTACHMENTS) {
            host.showToast(host.getContext().getString(app.im.R.string.groups_max_attachments, MAX_ATTACHMENTS));
            return false;
        }
        return true;
    }

    @Override
    public void startPickFile(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // A null type lets the picker offer files of any type.
        intent.setType(type == null ? "*/*" : type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        host.getActivity().startActivityForResult(intent, PICK_FILE_REQUEST);
    }

    @Override
    public void addOneUploadFileTask(Uri uri) {
        if (uri == null) return;
        // Duplicates are found by the URI string, so the same file picked twice is uploaded once.
        if (adapter.isAttachInList(uri.toString())) {
            Log.w(TAG, "already attached:" + uri);
            return;
        }
        TransmissionBean bean = new TransmissionBean();
        bean.id = UUID.randomUUID().toString();
        bean.localUri = uri;
        bean.localPath = uri.toString();
        bean.name = displayName(uri);
        // Status 1 marks the file as waiting until the first progress report arrives.
        bean.status = 1;
        // nanoTime only gives a relative mark for timing, not a date.
        bean.startTime = System.nanoTime();
        adapter.addOneItem(bean);
        new UploadTask(host.getContext(), new Uri[]{uri}, new UploadCallback() {
            @Override
            public void onFailure(Exception e) {
                Log.w(TAG, "upload of " + bean.name + " to " + groupSimpleName + " failed:" + e);
                // A failure keeps the last progress, so the row shows how far the upload got.
                update(bean, 4, bean.progress, null);
            }

            @Override
            public void onProcess(long current, long total) {
                // The product is taken in long before dividing, so large files do not overflow:
                // 512 of 1024 bytes gives 50. A total of 0 or less gives 0, and the cap of 99
                // keeps 100 for success.
                int progress = total <= 0 ? 0 : (int) (current * 100 / total);
                update(bean, 2, Math.min(progress, 99), null);
            }

            @Override
            public void onSuccess(String tag, String url) {
                update(bean, 3, 100, url);
            }
        }, Garderex.ChatType.SingleChat, false).exec();
    }

    private void update(TransmissionBean bean, int status, int progress, String url) {
        mainHandler.post(() -> {
            // A bean removed by its row button is off the list, so late reports for it are dropped
            // and it never reappears.
            if (!adapter.getList().contains(bean)) return;
            bean.status = status;
            bean.progress = progress;
            if (url != null) bean.url = url;
            adapter.updateProgress(bean);
        });
    }

    private String displayName(Uri uri) {
        // The provider's display name is preferred; the cursor is closed by try-with-resources,
        // and the name falls back to the URI's last segment, then to "file".
        try (Cursor c = host.getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception e) {
            Log.w(TAG, "no name for " + uri);
        }
        String last = uri.getLastPathSegment();
        return last == null ? "file" : last;
    }

    @Override
    public boolean isUploading() {
        for (TransmissionBean b : adapter.getList()) {
            // Status 1 and status 2 both count as still in progress.
            if (b.status == 1 || b.status == 2) return true;
        }
        return false;
    }

    @Override
    public List<TransmissionBean> getUploadedTransmissionBean() {
        List<TransmissionBean> r = new ArrayList<>();
        for (TransmissionBean b : adapter.getList()) {
            // Only finished uploads that also got a URL are treated as attachments.
            if (b.status == 3 && b.url != null) r.add(b);
        }
        return r;
    }

    @Override
    public List<TransmissionBean> getUploadFailedAttachs() {
        List<TransmissionBean> r = new ArrayList<>();
        for (TransmissionBean b : adapter.getList()) {
            // Removed files also carry status 4, but they are off the list, so only real failures
            // are returned.
            if (b.status == 4) r.add(b);
        }
        return r;
    }

    @Override
    public List<Garderex.AttachmentInfo> getUploadedAttachs() {
        List<Garderex.AttachmentInfo> r = new ArrayList<>();
        for (TransmissionBean b : getUploadedTransmissionBean()) {
            // The server attachment entries are built from the uploaded beans' URL and display
            // name.
            r.add(Garderex.AttachmentInfo.newBuilder().setAttachmentUrl(b.url).setAttachmentName(b.name).build());
        }
        return r;
    }
}
