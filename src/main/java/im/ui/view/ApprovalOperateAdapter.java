/*
 * Feeds a RecyclerView with the steps of an approval workflow: one row per operation record, plus
 * one extra pending row when the last record names a next operator. getItemCount decides whether
 * that extra row exists, and onBindViewHolder builds a synthetic "processing" record for it from
 * the last record's next operator. Each row shows the operator's avatar and name, an optional
 * signature image, an operation label styled by applyOperateStyle, a time and a reason. The
 * connector lines are hidden at the list's two ends. The docApprovalAndSignature flag only changes
 * the wording of accepted steps.
 */
package im.ui.view;

import ak.im.module.ApprovalDetailsBean;
import ak.im.module.User;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import app.im.R;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ApprovalOperateAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts as an empty list, so the first refreshData call from the constructor has a list to
     * clear.
     */
    private List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> records = new ArrayList<>();
    private View.OnClickListener avatarClickListener;
    private boolean docApprovalAndSignature = false;
    private View.OnClickListener commentCheckListener;

    public ApprovalOperateAdapter(Context context, List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> list, boolean docApprovalAndSignature) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.docApprovalAndSignature = docApprovalAndSignature;
        refreshData(list);

    }

    /**
     * Replaces the list reference without copying and without notifying. A previous list object
     * other than the new one is emptied first, so a caller still holding it sees it cleared.
     */
    public void refreshData(List<ApprovalDetailsBean.WorkflowBean.OpRecordBean> list) {
        if (records != list) {
            records.clear();
        }
        this.records = list;
    }

    public void setAvatarOnClickListenter(View.OnClickListener listener) {
        this.avatarClickListener = listener;
    }

    public void initCommentCheckListener(View.OnClickListener commentCheckListener) {
        this.commentCheckListener = commentCheckListener;
    }

    /**
     * Sets both the color and the text for one operation code. For example, "accept" gives green
     * text reading operate_had_sign when docApprovalAndSignature is set and operate_agree
     * otherwise. "forward" reuses the agree text, and "create" shows no text at all. Any code
     * outside the listed cases is styled like "processing".
     */
    private void applyOperateStyle(String operate, TextView textView) {
        String operText = "";
        Context context = textView.getContext();
        switch (operate) {
            case "create":
                textView.setTextColor(ContextCompat.getColor(this.context, R.color.gray_99));
                operText = "";
                break;
            case "accept":
                textView.setTextColor(ContextCompat.getColor(context, R.color.green_68));
                if (docApprovalAndSignature) {
                    operText = ResourceUtils.getString(textView.getContext(), R.string.operate_had_sign);
                } else {
                    operText = ResourceUtils.getString(textView.getContext(), R.string.operate_agree);
                }
                break;
            case "reject":
                textView.setTextColor(ContextCompat.getColor(this.context, R.color.red_f4));
                operText = ResourceUtils.getString(textView.getContext(), R.string.operate_reject);
                break;
            case "forward":
                textView.setTextColor(ContextCompat.getColor(context, R.color.green_68));
                operText = ResourceUtils.getString(textView.getContext(), R.string.operate_agree);
                break;
            case "cancel":
                operText = ResourceUtils.getString(textView.getContext(), R.string.opeate_undo);
                textView.setTextColor(ContextCompat.getColor(this.context, R.color.gray_99));
                break;
            case "processing":
                textView.setTextColor(ContextCompat.getColor(context, R.color.yellow_64));
                operText = ResourceUtils.getString(context, R.string.under_approval);
                break;
            default:
                textView.setTextColor(ContextCompat.getColor(context, R.color.yellow_64));
                operText = ResourceUtils.getString(context, R.string.under_approval);
                break;
        }
        textView.setText(operText);
    }

    @Override
    public int getItemCount() {
        // The row count is records.size(), plus one when the last record's next operator is
        // non-empty. Three records whose last one has a next operator give four rows; an empty
        // list gives zero.
        int re = 0;
        if (records.size() > 0) {
            re = records.size();
            String next = records.get(re - 1).getNextoperator();
            if (!TextUtils.isEmpty(next)) {
                re = re + 1;
            }
        }
        return re;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OpRecordViewHolder op = (OpRecordViewHolder) holder;
        if (position == 0) {//第一个隐藏顶部竖线
            op.topLine.setVisibility(View.GONE);
        } else {
            op.topLine.setVisibility(View.VISIBLE);
        }
        if (position == getItemCount() - 1) {//末尾一个隐藏底部竖线
            op.bottomLine.setVisibility(View.GONE);
        } else {
            op.bottomLine.setVisibility(View.VISIBLE);
        }
        ApprovalDetailsBean.WorkflowBean.OpRecordBean bean = null;
        if (position == records.size()) {//最后一个待处理的item没有数据，这里构造一条
            bean = new ApprovalDetailsBean.WorkflowBean.OpRecordBean();
            // position equals records.size() only for the extra row, so position - 1 is the last
            // real record. Its next operator becomes this row's operator.
            bean.setOperator(records.get(position - 1).getNextoperator());
            bean.setNextoperator("");
            // "processing" routes the label through the under-approval style, and the empty time
            // string leaves the time view blank further down.
            bean.setOperate("processing");
            bean.setReason("");
            bean.setOperatetime("");
        } else {
            bean = records.get(position);
        }
        GlideImageManager.getInstance().displayUserAvatar(bean.getOperator(), op.avatarImage);
        // user may be null, in which case the nickname stays empty. When the operator is the
        // signed-in user, the operate_me string replaces their nickname.
        User user = UserManager.getInstance().getUserInfoByName(bean.getOperator(), false, false);
        op.avatarImage.setOnClickListener(avatarClickListener);
        op.avatarImage.setTag(bean);
        String nickname = "";
        if (user != null) {
            nickname = user.getNickName();
            if (TextUtils.equals(UserManager.getInstance().getUserMe().getName(), user.getName())) {
                nickname = ResourceUtils.getString(context, R.string.operate_me);
            }
        }
        // Only the first row wraps the nickname in the operate_title format.
        if (position == 0) {
            String title = String.format(ResourceUtils.getString(context, R.string.operate_title), nickname);
            op.operatorNameText.setText(title);
        } else {
            op.operatorNameText.setText(nickname);
        }
        // The signature view is hidden when there is no image key, so a recycled row does not keep
        // showing an earlier row's signature.
        String signImageKey = bean.getSignatureImgKey();
        if (!TextUtils.isEmpty(signImageKey)) {
            op.signatureImage.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayImage(signImageKey, R.color.image_loading, op.signatureImage);
        } else {
            op.signatureImage.setVisibility(View.GONE);
        }
        applyOperateStyle(bean.getOperate(), op.operateText);
        // The operation time is a numeric string parsed with Long.parseLong; a non-numeric value
        // throws NumberFormatException.
        if (!TextUtils.isEmpty(bean.getOperatetime())) {
            op.timeText.setText(DateUtils.getMDHM(Long.parseLong(bean.getOperatetime())));
        } else {
            op.timeText.setText("");
        }
        op.reasonText.setText(bean.getReason());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The second parameter is the view type, which is ignored; every row inflates the same
        // layout.
        return new OpRecordViewHolder(inflater.inflate(R.layout.item_oprator_step, parent, false));
    }

    public boolean isDocApprovalAndSignature() {
        return docApprovalAndSignature;
    }

    /**
     * Changing the flag affects only rows bound afterwards, because this setter does not notify
     * the adapter.
     */
    public void setDocApprovalAndSignature(boolean docApprovalAndSignature) {
        this.docApprovalAndSignature = docApprovalAndSignature;
    }

    /**
     * Holds the views of one step row. The two connector lines are switched to software layers
     * once, when the holder is created.
     */
    public static class OpRecordViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarImage;
        TextView operatorNameText, timeText, operateText, reasonText;
        View topLine, bottomLine;
        View itemView;
        ImageView signatureImage;

        OpRecordViewHolder(View view) {
            super(view);
            this.itemView = view;
            avatarImage = (CircleImageView) itemView.findViewById(R.id.img_apply_avatar);
            signatureImage = (ImageView) itemView.findViewById(R.id.ivSignature);
            operateText = (TextView) itemView.findViewById(R.id.tv_operate);
            operatorNameText = (TextView) itemView.findViewById(R.id.tv_operate_name);
            timeText = (TextView) itemView.findViewById(R.id.tv_apply_time);
            reasonText = (TextView) itemView.findViewById(R.id.tv_reason);
            topLine = itemView.findViewById(R.id.line_top);
            bottomLine = itemView.findViewById(R.id.line_bottom);
            topLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            bottomLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
