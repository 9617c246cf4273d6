/*
 * Draws solid-colour divider lines between RecyclerView rows in one of two modes chosen by
 * bottomDivider. In the default top mode, every item except adapter position 0 gets dividerHeight
 * of space above it and the line is painted in that gap. In bottom mode, every item gets the space
 * and the line below it. All constructors chain to the colour-and-height one, which resolves a
 * colour resource into the shared Paint, and DividerBuilder gathers colour, height and margins
 * into a DividerConfig that the config constructor copies in.
 */
package im.ui.view;

import app.im.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    private String tag = RecyclerViewItemDecoration.class.getSimpleName();

    private Paint dividerPaint;
    private int dividerHeight;
    public boolean bottomDivider = false;

    private int marginTop;
    private int marginRight;
    private int marginLeft;
    private int marginBottom;

    private Context context;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Bottom mode adds to the existing offset, while top mode overwrites outRect.top.
        if (bottomDivider)
            outRect.bottom += dividerHeight;
        else if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = dividerHeight;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        int left, right, top, bottom;
        int childCount = parent.getChildCount();
        // In top mode the child at adapter position 0 gets no line drawn above it.
        for (int i = 0; i < childCount; i++) {
            View broView = parent.getChildAt(i);
            if (!bottomDivider && parent.getChildAdapterPosition(broView) == 0)
                continue;
            // In top mode the line fills the offset reserved above the child, from its top minus
            // dividerHeight down to its top.
            top = broView.getTop() - dividerHeight;
            bottom = broView.getTop();
            // The side margins inset the line from the padded edges and are read on every draw.
            // For example, width 1080, no padding, marginLeft 48 and marginRight 16 draw the line
            // from x 48 to x 1064.
            left = parent.getPaddingLeft() + marginLeft;
            right = parent.getWidth() - parent.getPaddingRight() - marginRight;
            if (bottomDivider)
                canvas.drawRect(left, broView.getBottom(), right, broView.getBottom() + dividerHeight, dividerPaint);

            else
                canvas.drawRect(left, top, right, bottom, dividerPaint);
        }
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public RecyclerViewItemDecoration(Context context) {
        this(context, R.color.white_bg_divider_color);
    }

    /**
     * color must be a colour resource id, not an ARGB value; the height comes from the
     * divider-height dimension resource, in pixels.
     */
    public RecyclerViewItemDecoration(Context context, int color) {
        this(context, color, context.getResources().getDimensionPixelSize(R.dimen.recyclerview_item_divier_height));
    }

    /**
     * The margins are copied after the chained constructor has already set colour and height.
     */
    public RecyclerViewItemDecoration(Context context, DividerConfig config) {
        this(context, config.color, config.height);
        marginLeft = config.marginLeft;
        marginRight = config.marginRight;
        marginTop = config.marginTop;
        marginBottom = config.marginBottom;
    }

    public RecyclerViewItemDecoration(Context context, int color, int height) {
        this.context = context;
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        // Context.getColor exists only from API 23, so older releases go through
        // Resources.getColor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            dividerPaint.setColor(context.getColor(color));
        else
            dividerPaint.setColor(context.getResources().getColor(color));
        dividerHeight = height;
    }

    public static final class DividerBuilder {
        private int color;
        private int height;
        private int marginTop;
        private int marginLeft;
        private int marginRight;
        private int marginBottom;

        private DividerBuilder() {
        }

        public static DividerBuilder newBuilder() {
            return new DividerBuilder();
        }

        /**
         * Height 1 here is raw pixels, not dp, while the side margins come from dimension
         * resources.
         */
        public static DividerBuilder defaultBuilder(Context context) {
            DividerBuilder dividerBuilder = new DividerBuilder();
            dividerBuilder.setColor(R.color.recycler_view_divider_color).setHeight(1)
                    .setMarginLeft(context.getResources().getDimensionPixelSize(R.dimen.label_item_ml))
                    .setMarginRight(context.getResources().getDimensionPixelSize(R.dimen.label_item_mr));
            return dividerBuilder;
        }

        public static DividerBuilder defaultZeroMarginBuilder() {
            DividerBuilder dividerBuilder = new DividerBuilder();
            dividerBuilder.setColor(R.color.recycler_view_divider_color).setHeight(1)
                    .setMarginLeft(0).setMarginRight(0);
            return dividerBuilder;
        }

        /**
         * Unset fields stay 0, so setColor must supply a valid colour resource before the config
         * reaches the decoration's constructor, which resolves it.
         */
        public DividerConfig build() {
            DividerConfig config = new DividerConfig();
            config.color = color;
            config.height = height;
            config.marginLeft = marginLeft;
            config.marginTop = marginTop;
            config.marginRight = marginRight;
            config.marginBottom = marginBottom;
            return config;
        }

        public DividerBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public DividerBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public DividerBuilder setMarginBottom(int marginBottom) {
            this.marginBottom = marginBottom;
            return this;
        }

        public DividerBuilder setMarginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public DividerBuilder setMarginRight(int marginRight) {
            this.marginRight = marginRight;
            return this;
        }

        public DividerBuilder setMarginTop(int marginTop) {
            this.marginTop = marginTop;
            return this;
        }
    }

    /**
     * Only DividerBuilder.build can create one, and its private fields stay readable by the
     * enclosing decoration.
     */
    public static final class DividerConfig {
        private int color;
        private int height;
        private int marginTop;
        private int marginLeft;
        private int marginRight;
        private int marginBottom;

        private DividerConfig() {
        }
    }
}
