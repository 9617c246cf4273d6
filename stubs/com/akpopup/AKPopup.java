// Stand-in for the AKPopup popup builder (not served): builds a PopupWindow from a layout, can dim
// the activity behind it, and reports the popup's real size once it is shown.
package com.akpopup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class AKPopup {
    private final Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private int layoutId;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean outsideTouchable = true;
    private boolean focusAndOutsideEnable = true;
    private boolean backgroundDimEnable;
    private int dimColor = Color.BLACK;
    private float dimValue = 0.7f;
    private ColorDrawable dimDrawable;
    private ViewGroup dimParent;
    private OnRealWHAlreadyListener onRealWHAlreadyListener;
    private PopupWindow.OnDismissListener onDismissListener;

    private AKPopup(Context context) {
        this.context = context;
    }

    public static AKPopup create(Context context) {
        return new AKPopup(context);
    }

    public AKPopup setContentView(int layoutId) {
        this.layoutId = layoutId;
        this.contentView = null;
        return this;
    }

    public AKPopup setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Whether a touch outside the popup closes it. */
    public AKPopup setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    /** When false, the popup keeps the focus and only closes itself, not on outside touches. */
    public AKPopup setFocusAndOutsideEnable(boolean focusAndOutsideEnable) {
        this.focusAndOutsideEnable = focusAndOutsideEnable;
        return this;
    }

    public AKPopup setBackgroundDimEnable(boolean backgroundDimEnable) {
        this.backgroundDimEnable = backgroundDimEnable;
        return this;
    }

    public AKPopup setDimColor(int dimColor) {
        this.dimColor = dimColor;
        return this;
    }

    /** How strongly the background is dimmed, from 0 to 1. */
    public AKPopup setDimValue(float dimValue) {
        this.dimValue = Math.max(0f, Math.min(1f, dimValue));
        return this;
    }

    public AKPopup setOnRealWHAlreadyListener(OnRealWHAlreadyListener listener) {
        this.onRealWHAlreadyListener = listener;
        return this;
    }

    public AKPopup setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    /** Builds the popup from the settings so far; the content view exists from here on. */
    public AKPopup apply() {
        if (contentView == null && layoutId != 0) {
            contentView = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
        }
        popupWindow = new PopupWindow(contentView, width, height);
        if (focusAndOutsideEnable) {
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(outsideTouchable);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setBackgroundDrawable(null);
        }
        popupWindow.setOnDismissListener(() -> {
            clearDim();
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (popupWindow == null) {
            apply();
        }
        applyDim();
        reportRealSizeWhenLaidOut(parent);
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void reportRealSizeWhenLaidOut(final View anchor) {
        if (contentView == null || onRealWHAlreadyListener == null) {
            return;
        }
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onRealWHAlreadyListener.onRealWHAlready(AKPopup.this, contentView.getWidth(),
                        contentView.getHeight(), anchor.getWidth(), anchor.getHeight());
            }
        });
    }

    private void applyDim() {
        if (!backgroundDimEnable || !(context instanceof Activity)) {
            return;
        }
        View root = ((Activity) context).getWindow().getDecorView().getRootView();
        if (!(root instanceof ViewGroup)) {
            return;
        }
        dimParent = (ViewGroup) root;
        dimDrawable = new ColorDrawable(dimColor);
        dimDrawable.setBounds(0, 0, dimParent.getWidth(), dimParent.getHeight());
        dimDrawable.setAlpha((int) (255 * dimValue));
        dimParent.getOverlay().add(dimDrawable);
    }

    private void clearDim() {
        if (dimParent != null && dimDrawable != null) {
            dimParent.getOverlay().remove(dimDrawable);
        }
        dimParent = null;
        dimDrawable = null;
    }

    /** Told the popup's measured size and its anchor's once the popup is laid out. */
    public interface OnRealWHAlreadyListener {
        void onRealWHAlready(AKPopup popup, int popWidth, int popHeight, int anchorWidth, int anchorHeight);
    }
}
