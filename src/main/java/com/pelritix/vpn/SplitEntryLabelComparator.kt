package com.pelritix.vpn

import java.util.Comparator
import java.util.Locale

/**
 * Orders split-tunnel app entries by their lower-cased label.
 */
class SplitEntryLabelComparator<T> : Comparator<T> {
    /**
     * Locale.ROOT keeps order independent of device language; labels differing only in case
     * compare equal.
     */
    override fun compare(a: T, b: T): Int {
        val lowerCase = (a as MainActivity.SplitAppEntry).label.lowercase(Locale.ROOT)
        val lowerCase2 = (b as MainActivity.SplitAppEntry).label.lowercase(Locale.ROOT)
        return compareValues(lowerCase, lowerCase2)
    }
}
