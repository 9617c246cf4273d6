/*
 * Shows file transfers in a RecyclerView, one row per TransmissionBean, with a name, type icon,
 * status text, progress bar and operation button. initData turns a list of attachment records into
 * beans, choosing a local path and a not-downloaded or downloaded status for each, and then marks
 * the adapter as loaded; after that every row hides its operation button. Transfer code then
 * drives the rows through the callback methods, which change the list or a bean's status and
 * notify only the affected rows. All rows share the same two click listeners and find their bean
 * through the view tag.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.TransmissionBean;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Garderex;
import com.daimajia.numberprogressbar.NumberProgressBar;

import app.resources.Md5Utils;

import callback.TransmissionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTransmissionAdapter extends RecyclerView.Adapter<FileTransmissionAdapter.FileViewHolder> implements TransmissionCallback {
    private List<TransmissionBean> transmissions;
    private LayoutInflater inflater;
    private Context context;
    private View.OnClickListener addRemoveClickListener,downloadClickListener;
    /**
     * Set once initData has run and never reset here; while it is true, every row hides its
     * operation button.
     */
    private boolean dataLoaded=false;
    private String logTag="FileTransmissionAdapter";

    @Override
    public void addAddFileClickListener(@NotNull View.OnClickListener listener) {

    }

    @Override
    public void addFileClickListener(@NotNull View.OnClickListener listener) {

    }

    @Nullable
    @Override
    public presenter.UploadPresenter returnUploadPresenter() {
        return null;
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder  {
        ImageView fileTypeIcon;
        ImageView operationButton;
        TextView nameText;
        TextView statusText;
        View rootView;
        NumberProgressBar progressBar;

        public FileViewHolder(View itemView) {
            super(itemView);
            operationButton = itemView.findViewById(R.id.iv_op);
            fileTypeIcon = itemView.findViewById(R.id.iv_file_type);
            nameText = itemView.findViewById(R.id.tv_name);
            statusText = itemView.findViewById(R.id.tv_status);
            progressBar = itemView.findViewById(R.id.number_progress_bar);
            rootView = itemView;
        }

    }

    public FileTransmissionAdapter(Context context) {
        this.context = context;
        this.transmissions = new ArrayList<>();
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(inflater.inflate(R.layout.file_transmission_item,null));
    }

    /**
     * Linear search that returns the first bean whose url equals the given one, or null. The url
     * itself must be non-null, since equals is called on it.
     */
    private TransmissionBean findByUrl(String url) {
        for (TransmissionBean b : transmissions) {
            if (url.equals(b.url)) {
                return b;
            }
        }

        return null;
    }

    @Override
    public boolean isAttachInList(@NonNull String localPath) {
        // Matches localPath as an exact string; an empty path or a null list answers false without
        // searching.
        if (TextUtils.isEmpty(localPath)) {
            return false;
        }

        if (transmissions == null) {
            return false;
        }

        for (TransmissionBean b : transmissions) {
            if (b.localPath.equals(localPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 初始化已有信息
     */
    public void initData(List<Garderex.AttachmentInfo> attachmentList, JSONArray localPathArr) {
        // A null attachment list leaves the adapter untouched, dataLoaded included.
        if (attachmentList == null) {
            return;
        }

        // Counts every attachment, even those skipped below, so localPathArr is read at the same
        // position as the attachment it belongs to.
        int index = 0;
        for (Garderex.AttachmentInfo a : attachmentList) {
            // Attachments whose URL is already listed are skipped, so repeated calls add no
            // duplicates.
            TransmissionBean b = findByUrl(a.getAttachmentUrl());
            if (b == null) {
                b = new TransmissionBean();
                String originName = a.getAttachmentName();

                // Names over 50 characters keep at most 50 characters before the last dot, plus
                // the extension. A 60-character base with ".pdf" (64 in all) becomes 50 characters
                // plus ".pdf", 54 in all. A name with no dot, or with only a leading one, stays
                // whole.
                if (originName.length() > 50) {
                    int dotIndex = originName.lastIndexOf(".");
                    if (dotIndex > 0) {
                        String suffix = originName.substring(dotIndex);
                        String prefix = originName.substring(0, Math.min(dotIndex, 50));
                        originName = prefix + suffix;
                    }
                }

                Log.i(logTag, "check filename:" + originName);
                b.name = originName;
                b.urlMd5 = Md5Utils.MD5Encode(a.getAttachmentUrl());
                String localPath = null;
                if (localPathArr != null) {
                    localPath = localPathArr.getString(index);
                }

                // A supplied path is used only when it is non-empty and accepted by
                // checkPathValid. Otherwise the path becomes the cache root, then the URL's MD5,
                // then a separator, then the name.
                if (!TextUtils.isEmpty(localPath) && FileUtil.checkPathValid(localPath)) {
                    b.localPath = localPath;
                } else {
                    b.localPath = FileUtil.getGlobalCachePath() + b.urlMd5 + File.separator + b.name;
                }

                // Status comes from the chosen path: 5 when it fails checkPathValid, 7 when it
                // passes.
                if (!FileUtil.checkPathValid(b.localPath)) {
                    b.status = 5; // undownload
                } else {
                    b.status = 7; // download complete
                }
                b.url = a.getAttachmentUrl();
                // The URL doubles as the id, which indexOfBean matches on when removing.
                b.id = a.getAttachmentUrl();
                transmissions.add(b);
            }
            index++;
        }

        dataLoaded = true;

        notifyDataSetChanged();
    }

    @Override
    public void updateProgress(@NonNull TransmissionBean newBean) {
        // Progress of 100 or more finishes an active transfer in place on the passed bean:
        // uploading 2 becomes 3 and downloading 6 becomes 7. The row is redrawn only when the list
        // holds this bean by contains and indexOf; otherwise only a warning is logged.
        if (newBean.status == 2 && newBean.progress >= 100) {
            newBean.status = 3;
        } else if (newBean.status == 6 && newBean.progress >= 100) {
            newBean.status = 7;
        }

        if (transmissions.contains(newBean)) {
            int index = transmissions.indexOf(newBean);
            if (index >= 0) {
                notifyItemChanged(index);
            }
        } else {
            Log.w(logTag, "item doesn't exit");
        }
    }

    /**
     * Matches by id rather than by equality and returns the index of the first match, or -1 for a
     * null list or no match.
     */
    private int indexOfBean(@NonNull TransmissionBean bean) {
        if (transmissions == null) {
            return -1;
        }

        for (TransmissionBean b : transmissions) {
            if (b.id.equals(bean.id)) {
                return transmissions.indexOf(b);
            }
        }

        return -1;
    }

    @Override
    public void removeOneItem(@NonNull TransmissionBean bean) {
        int index = indexOfBean(bean);
        if (index != -1) {
            transmissions.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public void addOneItem(@NonNull TransmissionBean bean) {
        // Appends the bean and announces one insertion at the new last position; with three rows,
        // the bean lands at index 3.
        transmissions.add(bean);

        notifyItemRangeInserted(transmissions.size() - 1,1);
    }

    @Override
    public void addRemoveClickListener(@NonNull View.OnClickListener clickListener) {
        this.addRemoveClickListener = clickListener;
    }

    /**
     * Codes 1 to 4 are the upload states and 5 to 9 the download states named by the string
     * resources; any other code shows empty text.
     */
    private String getStatusText(int status) {
        if (1 == status) {
            return ResourceUtils.getString(context,R.string.waiting_upload);
        } else if (2 == status) {
            return ResourceUtils.getString(context,R.string.uploading);
        } else if (3 == status) {
            return ResourceUtils.getString(context, R.string.upload_complete);
        } else if (4 == status) {
            return ResourceUtils.getString(context,R.string.upload_failed);
        } else if (5 == status) {
            return ResourceUtils.getString(context,R.string.undownload);
        } else if (6 == status) {
            return ResourceUtils.getString(context,R.string.downloading);
        } else if (7 == status) {
            return ResourceUtils.getString(context,R.string.download_complete);
        } else if (8 == status) {
            return ResourceUtils.getString(context,R.string.download_failed);
        } else if (9 == status) {
            return ResourceUtils.getString(context,R.string.waiting_download);
        } else {
            return "";
        }
    }

    @Override
    public void setDownloadClick(View.OnClickListener downloadClickListener) {
        this.downloadClickListener = downloadClickListener;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position){
        TransmissionBean bean = transmissions.get(position);
        holder.nameText.setText(bean.name);
        // Every row gets the same listeners. The bean set as the tag on both views below tells
        // them which row was clicked.
        holder.operationButton.setOnClickListener(addRemoveClickListener);
        holder.rootView.setOnClickListener(downloadClickListener);

        // Codes 3, 4, 5, 7, 8 and 9 hide the progress bar, while 1, 2, 6 and unknown codes show it
        // with bean.progress. The operation button is always hidden for 5, 7 and 8; for the other
        // codes it shows only until initData has run.
        if (bean.status == 3 || bean.status == 4 || bean.status == 8
                || bean.status == 7 || bean.status == 9
                || bean.status == 5) { // no transfer in progress
            if (bean.status == 8 || bean.status == 7 || bean.status == 5) {
                holder.operationButton.setVisibility(View.GONE);
            } else if (dataLoaded){
                holder.operationButton.setVisibility(View.GONE);
            } else {
                holder.operationButton.setVisibility(View.VISIBLE);
            }

            holder.progressBar.setVisibility(View.GONE);
        } else {
            if (dataLoaded) {
                holder.operationButton.setVisibility(View.GONE);
            } else {
                holder.operationButton.setVisibility(View.VISIBLE);
            }

            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(bean.progress);
        }
        holder.operationButton.setTag(bean);
        holder.rootView.setTag(bean);

        holder.fileTypeIcon.setImageResource(FileUtil.getImageResId(FileUtil.getFileType(bean.name,false)));

        holder.statusText.setText(getStatusText(bean.status));
    }

    @Override
    public List<TransmissionBean> getList() {
        // Returns the adapter's own list, so changing it directly bypasses the notify calls the
        // other methods make.
        return transmissions;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, and getRealCount below returns the same number.
        return transmissions == null ? 0 : transmissions.size();
    }

    @Override
    public int getRealCount() {
        return transmissions == null ? 0 : transmissions.size();
    }
}
