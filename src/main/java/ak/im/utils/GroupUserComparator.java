package ak.im.utils;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders people in contact and member lists by the pinyin of their names, A to Z, with names that
 * start with no letter ("#") last. It reads what the list items (users, group members, bots)
 * offer: their pinyin (getNamepy) or sort letter (getSortLetters), else their display name.
 */
public class GroupUserComparator implements Comparator<Object> {
    private static final String[] KEY_GETTERS = {"getNamepy", "getDisplayName", "getNickName", "getName"};
    private final boolean ignoreCase;

    public GroupUserComparator() {
        this(false);
    }

    /** With ignoreCase, "alice" and "Alice" sort together. */
    public GroupUserComparator(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    @Override
    public int compare(Object a, Object b) {
        String ka = sortKey(a);
        String kb = sortKey(b);
        boolean la = startsWithLetter(ka);
        boolean lb = startsWithLetter(kb);
        if (la != lb) return la ? -1 : 1;
        return ignoreCase ? ka.compareToIgnoreCase(kb) : ka.compareTo(kb);
    }

    private static boolean startsWithLetter(String key) {
        if (key.isEmpty()) return false;
        char c = Character.toUpperCase(key.charAt(0));
        return c >= 'A' && c <= 'Z';
    }

    /** The pinyin the item sorts by; "" when it offers none. */
    static String sortKey(Object item) {
        if (item == null) return "";
        if (item instanceof CharSequence) return PinyinUtil.getPingYin(item.toString());
        for (String getter : KEY_GETTERS) {
            Object value = call(item, getter);
            if (value != null && !value.toString().isEmpty() && !"#".equals(value.toString())) {
                return "getNamepy".equals(getter) ? value.toString() : PinyinUtil.getPingYin(value.toString());
            }
        }
        return "";
    }

    private static Object call(Object item, String getter) {
        try {
            Method m = item.getClass().getMethod(getter);
            return m.getReturnType() == String.class ? m.invoke(item) : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
