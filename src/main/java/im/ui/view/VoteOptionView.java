package im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a new vote: one input row per option (two to start with), each with a delete
 * button while more than two remain, and a last row that adds an option. Its child count is
 * therefore the option count plus one.
 */
public class VoteOptionView extends LinearLayout {
    private static final int MIN_OPTIONS = 2;
    private View addRow;

    public VoteOptionView(Context context) {
        super(context);
        init(context);
    }

    public VoteOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoteOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        addRow = LayoutInflater.from(context).inflate(app.im.R.layout.views_vote_option_add, this, false);
        addRow.setOnClickListener(v -> addOption());
        addView(addRow);
        for (int i = 0; i < MIN_OPTIONS; i++) {
            addOption();
        }
    }

    private void addOption() {
        View row = LayoutInflater.from(getContext()).inflate(app.im.R.layout.views_vote_option_item, this, false);
        row.findViewById(app.im.R.id.views_vote_option_delete).setOnClickListener(v -> removeOption(row));
        addView(row, indexOfChild(addRow));
        refreshRows();
        row.findViewById(app.im.R.id.views_vote_option_input).requestFocus();
    }

    private void removeOption(View row) {
        if (getChildCount() - 1 <= MIN_OPTIONS) {
            return;
        }
        removeView(row);
        refreshRows();
    }

    /** Numbers the hints and shows the delete buttons only while an option can go. */
    private void refreshRows() {
        int options = getChildCount() - 1;
        for (int i = 0; i < options; i++) {
            View row = getChildAt(i);
            EditText input = row.findViewById(app.im.R.id.views_vote_option_input);
            input.setHint(getContext().getString(app.im.R.string.views_vote_option_hint, i + 1));
            row.findViewById(app.im.R.id.views_vote_option_delete).setVisibility(options > MIN_OPTIONS ? VISIBLE : GONE);
        }
    }

    /** The option texts as typed, in order; empty options included. */
    public List<String> getCurrentOptions() {
        List<String> options = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row == addRow) {
                continue;
            }
            EditText input = row.findViewById(app.im.R.id.views_vote_option_input);
            options.add(input.getText().toString());
        }
        return options;
    }
}
