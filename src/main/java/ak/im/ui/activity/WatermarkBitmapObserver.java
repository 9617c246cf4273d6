/*
 * Turns an emitted bitmap into the group chat's watermark background. It paints the bitmap's
 * background color, wraps it with the watermark text in a WatermarkDrawable and shows it on the
 * watermark view.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.core.content.ContextCompat;

import rx.RxObserver;

import im.ui.view.WatermarkDrawable;

class WatermarkBitmapObserver extends RxObserver<Bitmap> {
    final GroupChatActivity activity;
    final String watermarkText;

    WatermarkBitmapObserver(GroupChatActivity activity, String watermark_text){
        this.activity = activity;
        this.watermarkText = watermark_text;
    }

    @Override
    public void onNext(Bitmap bitmap2){
        // Canvas needs a mutable bitmap; an immutable one makes this constructor throw
        // IllegalStateException.
        Canvas canvas = new Canvas(bitmap2);
        canvas.drawColor(ContextCompat.getColor(activity.context, R.color.water_mark_bg)); //设置画布背景颜色
        // A color resource id, not a resolved color, is handed to WatermarkDrawable; dark mode
        // switches it to the dark text color.
        int textColor = R.color.water_mark_text;
        if (AKApplication.isDarkModel()) {
            textColor = R.color.water_mark_text_dark;
        }
        WatermarkDrawable wd = new WatermarkDrawable(activity,
                bitmap2, watermarkText, textColor);
        activity.findViewById(R.id.back_for_watermark).setBackground(wd);
        activity.findViewById(R.id.back_for_watermark).setVisibility(View.VISIBLE);
    }
}
