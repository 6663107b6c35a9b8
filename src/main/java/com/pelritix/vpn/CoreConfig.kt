package com.pelritix.vpn

import android.content.Context

/**
 * Settings shared by the tunnel cores.
 */
object CoreConfig {
    private const val P_LAN_SHARING = "lan_sharing"

    /** Certificate names a fronted CDN edge may present besides the tested SNI and IP. */
    val CDN_DEFAULT_VERIFY_NAMES: List<String> = listOf("cloudflare.com", "*.cloudflare.com")

    /** Whether the local proxy listens on every interface, so the LAN can use it. Default off. */
    fun lanSharingEnabled(context: Context): Boolean =
        context.profiled().getBoolean(P_LAN_SHARING, false)
}
