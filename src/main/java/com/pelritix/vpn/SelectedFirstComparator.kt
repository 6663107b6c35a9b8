/*
 * Sorts split-tunnel app entries whose package name is in the selected set ahead of the rest. The
 * arguments are swapped in compareValues, so true sorts before false.
 */
package com.pelritix.vpn

import java.util.Comparator

internal class SelectedFirstComparator(
private var selected: Set<String>
) : Comparator<MainActivity.SplitAppEntry> {
    override fun compare(o1: MainActivity.SplitAppEntry, o2: MainActivity.SplitAppEntry): Int =
        compareValues(selected.contains(o2.info.packageName), selected.contains(o1.info.packageName))
}
