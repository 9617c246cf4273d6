package ak.im.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list whose rows are picked by tapping them, one at a time or several; subclasses bind the rows
 * and call {@link #onBindViewHolder} of this class so that taps reach {@link #onClick}.
 */
public abstract class BaseSelectableAdapterAbs extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    /** One row at most, or any number of rows. */
    public enum SelectMode {
        SINGLE,
        MULTI
    }

    /** What changed a selection: a tap on a row, or {@link #setSelected}. */
    public enum Operation {
        CLICK,
        SET
    }

    public interface OnItemMultiSelectListener {
        void onSelected(Operation operation, int position, boolean selected);
    }

    private SelectMode mSelectMode = SelectMode.SINGLE;
    private final List<Integer> selectedPositions = new ArrayList<>();
    private OnItemMultiSelectListener onItemMultiSelectListener;

    public void setMSelectMode(SelectMode selectMode) {
        mSelectMode = selectMode;
    }

    public void setOnItemMultiSelectListener(OnItemMultiSelectListener listener) {
        onItemMultiSelectListener = listener;
    }

    /** Selects exactly the given positions; in single mode only the first of them. */
    public void setSelected(List<Integer> positions) {
        selectedPositions.clear();
        if (positions != null) {
            for (Integer position : positions) {
                if (position == null || selectedPositions.contains(position)) {
                    continue;
                }
                selectedPositions.add(position);
                if (mSelectMode == SelectMode.SINGLE) {
                    break;
                }
            }
        }
        notifyDataSetChanged();
        if (onItemMultiSelectListener != null) {
            for (Integer position : selectedPositions) {
                onItemMultiSelectListener.onSelected(Operation.SET, position, true);
            }
        }
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    /** The selected positions in ascending order. */
    public List<Integer> getMultiSelectedPosition() {
        List<Integer> result = new ArrayList<>(selectedPositions);
        Collections.sort(result);
        return result;
    }

    /** The selected position, or -1 when none is. */
    public int getSingleSelectedPosition() {
        return selectedPositions.isEmpty() ? -1 : selectedPositions.get(0);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    /** A tap on a row: in single mode it becomes the selection, in multi mode it toggles. */
    @Override
    public void onClick(View v) {
        if (!(v.getTag() instanceof Integer)) {
            return;
        }
        int position = (Integer) v.getTag();
        boolean selected;
        if (mSelectMode == SelectMode.SINGLE) {
            selectedPositions.clear();
            selectedPositions.add(position);
            selected = true;
        } else if (selectedPositions.contains(position)) {
            selectedPositions.remove(Integer.valueOf(position));
            selected = false;
        } else {
            selectedPositions.add(position);
            selected = true;
        }
        notifyDataSetChanged();
        if (onItemMultiSelectListener != null) {
            onItemMultiSelectListener.onSelected(Operation.CLICK, position, selected);
        }
    }
}
