package ak.im.module;

import java.util.ArrayList;

/**
 * The answer to the apply query: the applications found.
 */
public class ApplyResult {
    private ArrayList<ApplyItem> applyItems;

    public ArrayList<ApplyItem> getApplyItems() {
        return applyItems;
    }
}
