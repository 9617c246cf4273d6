/*
 * Flags a click arriving under 500 ms after the previous one; every call records its time in
 * shared static state, and the very first call returns false.
 */
package ak.im.utils;

/**
 * 点击保护类
 */
public class ClickGuard {
    // 上次点击的时间（毫秒）
    private static long lastClickTime;

    /**
     * 是否快速双击
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        if (lastClickTime == 0) {
            lastClickTime = time;
            return false;
        }
        long timeD = time - lastClickTime;
        if (timeD < 500) {
            lastClickTime = time;
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
