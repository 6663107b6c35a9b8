/*
 * Orders map entries so that longer string keys come before shorter ones.
 */
package com.pelritix.vpn

class KeyLengthDescending : Comparator<Map.Entry<String, *>> {
    /**
     * Comparing b to a reverses the order, and keys of equal length return 0.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        b.key.length.compareTo(a.key.length)
}
