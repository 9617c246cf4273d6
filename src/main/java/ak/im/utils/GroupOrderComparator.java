package ak.im.utils;

import java.util.Comparator;

/**
 * Orders groups in group lists by the pinyin of their names, A to Z, with names that start with
 * no letter last.
 */
public class GroupOrderComparator implements Comparator<Object> {
    private final GroupUserComparator byName = new GroupUserComparator(true);

    @Override
    public int compare(Object a, Object b) {
        return byName.compare(a, b);
    }
}
