package com.pelritix.vpn

import java.util.Comparator
import java.util.Locale

/**
 * Orders split-tunnel app entries by their lower-cased label.
 */
class SplitEntryLabelComparator : Comparator<MainActivity.SplitAppEntry> {
    /**
     * Locale.ROOT keeps order independent of device language; labels differing only in case
     * compare equal.
     */
    override fun compare(a: MainActivity.SplitAppEntry, b: MainActivity.SplitAppEntry): Int {
        return compareValues(a.label.lowercase(Locale.ROOT), b.label.lowercase(Locale.ROOT))
    }
}
