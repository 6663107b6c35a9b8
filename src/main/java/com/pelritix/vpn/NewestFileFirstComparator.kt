/*
 * Orders files by modification time, most recently modified first.
 */
package com.pelritix.vpn

import java.io.File

class NewestFileFirstComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        compareValues(second.lastModified(), first.lastModified())
}
