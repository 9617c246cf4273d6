/*
 * Draws the normal radio button, then a red rounded badge with white centred text near the top
 * right. setBadgeNumber redraws only when the number changes, and getBadgeText decides whether a
 * badge is drawn and what it says. Badge size and text size scale with the screen density.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A tab button that shows an unread count as a red badge at its top right corner; a count of
 * zero or less hides the badge, counts over 99 show "99+".
 */
public class BadgeRadioButton extends AppCompatRadioButton {
    private int badgeNumber;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BadgeRadioButton(Context context) {
        this(context, null);
    }

    public BadgeRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public BadgeRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        // Badge text is 10 dp tall, converted to pixels with the density.
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int number) {
        // Same number leaves the view undrawn again.
        if (badgeNumber != number) {
            badgeNumber = number;
            invalidate();
        }
    }

    /** The text the badge shows, or null when it is hidden. */
    public String getBadgeText() {
        if (badgeNumber <= 0) {
            return null;
        }
        // 150 gives "99+", 7 gives "7".
        return badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getBadgeText();
        if (text == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float radius = 8 * density;
        // Never narrower than a circle of radius 8 dp; wider text gets 4 dp on each side. At
        // density 2 the radius is 16, and text 30 px wide gives a half width of 15 + 8 = 23.
        float halfWidth = Math.max(radius, textPaint.measureText(text) / 2 + 4 * density);
        // The badge's right edge sits half the right padding in from the view's edge, and its top
        // half the top padding down.
        float cx = getWidth() - halfWidth - getPaddingRight() / 2f;
        float cy = radius + getPaddingTop() / 2f;
        canvas.drawRoundRect(cx - halfWidth, cy - radius, cx + halfWidth, cy + radius, radius, radius, badgePaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
        // cy.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
