/*
 * Holds three values that are fixed at construction, with getters and no setters. min and max are
 * Strings, so any range check must parse them first.
 */
package ak.im.module;

/**
 * A review criterion and its score range.
 */
public class ReviewIndex {
    private String index;
    private String min;
    private String max;

    public ReviewIndex(String index, String min, String max) {
        this.index = index;
        this.min = min;
        this.max = max;
    }

    public String getIndex() {
        return index;
    }

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }
}
