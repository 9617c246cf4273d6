package ak.im.module;

import android.util.SparseArray;

/**
 * A search hit: its type, name and the matched text by field.
 */
public class SearchResultModel {
    private int type;
    private String name;
    private String displayName;
    private int count;
    private SparseArray<String> mContentArray;

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getCount() {
        return count;
    }

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }
}
