package ak.im.utils;

import ak.im.sdk.manager.AppConfigManager;
import app.im.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * String checks shared across the app.
 */
public final class StringUtils {
    /** Joins a user's name to the id of the server it lives on: "bob#s2". */
    public static final String SPLICER = "#";
    /** The passcode a key has while the user has set none. */
    private static final String DEFAULT_PASSCODE = "000000";
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{5,15}$");
    /** Characters a folder name may not hold. */
    private static final Pattern ILLEGAL_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    private StringUtils() {
    }

    public static String getStrByResId(int resId) {
        return ResourceUtils.getString(resId);
    }

    /** True for null and for text that is only white space. */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** True for null and for "". */
    public static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getEmptyStr() {
        return "";
    }

    /** A new id for a message, unique across devices. */
    public static String genMessageUniqueId() {
        return UUID.randomUUID().toString();
    }

    /** True for the name of a user of another server, "name#serverId". */
    public static boolean isContainsSplicer(String name) {
        return name != null && name.contains(SPLICER);
    }

    /** True for a search text of the form "name:serverId". */
    public static boolean isContainsSplicerName(String text) {
        return text != null && text.indexOf(':') > 0;
    }

    /** The user's JID: the name at the server's XMPP domain; a JID is returned as it is. */
    public static String getJidByName(String name) {
        if (name == null || name.isEmpty()) return name;
        if (name.contains("@")) return name;
        return name + "@" + AppConfigManager.getInstance().getXmppDomain();
    }

    /** The local part of a JID: "bob@host/res" gives "bob". */
    public static String getUserNameByJid(String jid) {
        if (jid == null) return "";
        int at = jid.indexOf('@');
        if (at >= 0) return jid.substring(0, at);
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }

    public static String getSessionIdByName(String with, String me) {
        return SessionUtils.getSessionIdByName(with, me);
    }

    /**
     * Whether a change of the group list version can be applied on its own: the server's version
     * is the local one plus the expected step, so no change was missed.
     */
    public static boolean dontNeedSyncAllGroup(long localVersion, long remoteVersion, int step) {
        return remoteVersion - localVersion == step;
    }

    /** The digits 0 to 9 as texts, shuffled: the labels of a passcode keypad. */
    public static List<String> randomArr() {
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) digits.add(String.valueOf(i));
        Collections.shuffle(digits, new java.security.SecureRandom());
        return digits;
    }

    public static String getDefaultPasscode() {
        return DEFAULT_PASSCODE;
    }

    /** Whether a search text can be a phone number. */
    public static boolean bonchatJudgePhone(String text) {
        return text != null && PHONE.matcher(text.replace(" ", "").replace("-", "")).matches();
    }

    /** Whether a name may name a folder: no path separators, wildcards or control characters. */
    public static boolean checkString(String name) {
        return name != null && !ILLEGAL_NAME_CHARS.matcher(name).find();
    }

    /** The name cut to the limit of characters, with "..." where it was cut. */
    public static String dealNameWithLimit(String name, int limit) {
        if (name == null) return "";
        if (name.codePointCount(0, name.length()) <= limit) return name;
        return name.substring(0, name.offsetByCodePoints(0, limit)) + "...";
    }

    /**
     * What may be inserted into a text field that holds at most max characters: the head of the
     * insertion that still fits.
     */
    public static String getInputContent(String current, String insertion, int max) {
        int room = max - (current == null ? 0 : current.length());
        if (insertion == null || room <= 0) return "";
        if (insertion.length() <= room) return insertion;
        int end = room;
        if (Character.isHighSurrogate(insertion.charAt(end - 1))) end--;
        return insertion.substring(0, end);
    }

    /** The items' texts joined with the separator. */
    public static String generateListString(Collection<?> items, String separator) {
        if (items == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (o == null) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(o);
        }
        return sb.toString();
    }

    /**
     * Where a text cut just after these (four) characters would break an emoji written as
     * "[name]": the position of its '[', or the length when no code is open at the end.
     */
    public static int string2Asii(String window) {
        if (window == null) return 0;
        int open = window.lastIndexOf('[');
        if (open >= 0 && window.indexOf(']', open) < 0) return open;
        return window.length();
    }

    /** The UTF-16 units of the text in lower-case hex, four digits each: "\uD83D" gives "d83d". */
    public static String string2Unicode(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(String.format(Locale.US, "%04x", (int) text.charAt(i)));
        }
        return sb.toString();
    }

    /** The tip a group shows for an event, from its text resource and the names it names. */
    public static String generateGroupTipsContent(int resId, String groupName, String actor, String target) {
        List<Object> args = new ArrayList<>();
        if (actor != null) args.add(actor);
        if (target != null) args.add(target);
        if (args.isEmpty() && groupName != null) {
            String text = ResourceUtils.getString(resId);
            return text.contains("%") ? ResourceUtils.getString(resId, groupName) : text;
        }
        return ResourceUtils.getString(resId, args.toArray());
    }

    /** The tip shown when the owner turns screenshot punishment of the group on or off. */
    public static String generateGroupTipsContentScreenShotPunlish(String groupName, String owner, boolean on) {
        return ResourceUtils.getString(on ? R.string.utils_group_screenshot_punish_on : R.string.utils_group_screenshot_punish_off,
                owner == null ? "" : getUserNameByJid(owner));
    }
}
