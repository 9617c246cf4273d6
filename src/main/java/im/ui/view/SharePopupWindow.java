/*
 * A bottom popup offering two share targets, which reports the choice to a ShareListener as 0 or
 * 1. Building it dims the owning activity's window at once, and the dismiss listener puts the
 * window's alpha and dim flag back.
 */
package im.ui.view;

import app.im.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import listener.ShareListener;

public class SharePopupWindow extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private ShareListener listener;

    public SharePopupWindow(Activity activity, ShareListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        initView(activity);
    }

    private void initView(Context context) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.custom_board, null);
        popupView.findViewById(R.id.wechat).setOnClickListener(this);
        popupView.findViewById(R.id.wechat_circle).setOnClickListener(this);
        setContentView(popupView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.AnimBottom);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        // A background drawable is set together with outside-touchable, so a touch outside the
        // popup can close it.
        setBackgroundDrawable(new BitmapDrawable());

        //显示时调暗窗口背景
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The dim is applied while the popup is built, not in a show call, so only the dismiss
        // listener below undoes it.
        lp.alpha = 0.4f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
        setOnDismissListener(() -> {
            restoreWindow();
        });

    }

    private void restoreWindow() {//恢复window属性
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1.0f;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dismissing first runs restoreWindow before the listener starts the share. 0 stands for
        // the first share view and 1 for the second; any other id only closes the popup.
        dismiss();
        if (id == R.id.wechat) {
            listener.performShare(0);
        } else if (id == R.id.wechat_circle) {
            listener.performShare(1);
        }
    }
}
