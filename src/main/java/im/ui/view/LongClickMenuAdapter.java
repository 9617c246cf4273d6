/*
 * Supplies the text rows of a message long-press menu from a list of MsgLongClickMenuItem, tagging
 * each row with its item so a click handler can read it back. The first row gets an 8dp top margin
 * and the last row an 8dp bottom margin. A text size set through setTextSize overrides the size
 * from the layout.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.utils.DensityUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 *
 * 消息长按寻则menu的adpater
 *
 */

public class LongClickMenuAdapter extends BaseAdapter {

    /**
     * menu的dataSourece
     */
    private ArrayList<MsgLongClickMenuItem> items;

    /**
     * inflater
     */
    private LayoutInflater inflater;
    private Context context;

    /**
     * -1 means the layout's own text size is kept.
     */
    private int textSize = -1;


    public LongClickMenuAdapter(Context context , ArrayList<MsgLongClickMenuItem> options) {
        // The options list is held by reference, and addMenu appends into this same list, so the
        // caller's list grows too.
        this.items = options;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void addMenu(ArrayList<MsgLongClickMenuItem> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MsgLongClickMenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LinearLayout.LayoutParams tvParams = null;
        MsgLongClickMenuItem item = getItem(position);
        // Each call inflates a new row and ignores convertView. The margin changes below therefore
        // cannot carry over into a row reused for another position.
        View view = inflater.inflate(R.layout.text_item, null, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_op_item);
        // With a single item, both margin branches apply to the same row, which then gets both the
        // top and the bottom margin.
        if (position == 0) {
            tvParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            tvParams.setMargins(tvParams.leftMargin, DensityUtil.dip2px(8), tvParams.rightMargin, tvParams.bottomMargin);
        }
        if (position == items.size() - 1) {
            tvParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
            tvParams.setMargins(tvParams.leftMargin, tvParams.topMargin, tvParams.rightMargin, DensityUtil.dip2px(8));
        }
        textView.setText(item.getContent());
        // TextView.setTextSize(float) reads the value in sp.
        if (textSize != -1)
            textView.setTextSize(textSize);
        view.setTag(item);
        return view;
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }
}
