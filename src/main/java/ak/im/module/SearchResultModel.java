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
    private SparseArray<String> mContentArray = new SparseArray<>();

    public SearchResultModel() {
    }

    /** A hit of the type (1 a user, 3 a group, ...) named name, shown as displayName. */
    public SearchResultModel(int type, String name, String displayName) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
    }

    public void setCount(int count) {
        this.count = count;
    }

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
