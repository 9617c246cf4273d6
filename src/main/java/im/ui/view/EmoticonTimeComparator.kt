/*
 * Sorts Emoticon objects by their time field with the newest first.
 */
package im.ui.view

import ak.im.module.Emoticon
import java.util.Comparator

/**
 * 按照时间倒序排列表情的Comparator
 */
class EmoticonTimeComparator : Comparator<Any> {
    override fun compare(p0: Any?, p1: Any?): Int {
        val p02 = p0 as Emoticon
        val p10 = p1 as Emoticon
        // The arguments are swapped, so times 5 and 9 put 9 first.
        return compareValues(p10.time, p02.time)
    }
}
