/*
 * Uses the base comparator first and breaks its ties by lowercased label. For example, with the
 * selected-first order as base, selected apps come first, alphabetically, followed by the others.
 */
package com.pelritix.vpn

import java.util.Comparator

internal class SplitAppLabelComparator(
private var base: Comparator<MainActivity.SplitAppEntry>
) : Comparator<MainActivity.SplitAppEntry> {
    override fun compare(o1: MainActivity.SplitAppEntry, o2: MainActivity.SplitAppEntry): Int =
        base.compare(o1, o2).takeIf { it != 0 }
            ?: compareValues(o1.label.lowercase(), o2.label.lowercase())
}
