package com.pelritix.vpn

/** A labelled URL and the content expected in its response. */
data class ContentTestTarget(val label: String, val url: String, val expect: String)
