package com.pelritix.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Smart Split: blocked sites leave directly through a fragmenting outbound instead of the node.
 * Which fragment profile works depends on the network, so the outcome is kept per network
 * (NetworkIdentity's key): the profile that carried a blocked site, or the fact that none did.
 */
object SmartSplit {
    private const val ENABLED_PREF = "nanapro_smart_split"
    private const val PREFS = "smart_split"
    private const val NONE = "none"
    private const val NONE_TTL_MS = 24 * 60 * 60 * 1000L
    private const val BLOCKED_HOST = "www.youtube.com"

    /**
     * One way to fragment: [masks] is the TCP mask list xray's finalmask takes, [attempt] its
     * name in the log, [probeBudgetMs] how long a blocked site may take to answer through it.
     */
    class FragmentProfile(val masks: JSONArray, val attempt: String, val probeBudgetMs: Int) {
        fun toJson(): JSONObject = JSONObject().put("masks", masks).put("attempt", attempt).put("budget_ms", probeBudgetMs)

        companion object {
            fun fromJson(o: JSONObject): FragmentProfile? {
                val masks = o.optJSONArray("masks") ?: return null
                return FragmentProfile(masks, o.optString("attempt", "profile"), o.optInt("budget_ms", 6_000))
            }
        }
    }

    fun enabled(ctx: Context): Boolean = ctx.profiled().getBoolean(ENABLED_PREF, true)

    /** True when, within the last day, no profile carried a blocked site on this network. */
    fun measuredUnavailable(ctx: Context): Boolean {
        val v = prefs(ctx).getString(networkKey(ctx), null) ?: return false
        if (!v.startsWith(NONE)) return false
        val at = v.substringAfter(':', "0").toLongOrNull() ?: 0L
        return System.currentTimeMillis() - at in 0 until NONE_TTL_MS
    }

    fun cachedProfile(ctx: Context): FragmentProfile? {
        val v = prefs(ctx).getString(networkKey(ctx), null) ?: return null
        if (v.startsWith(NONE)) return null
        return runCatching { FragmentProfile.fromJson(JSONObject(v)) }.getOrNull()
    }

    fun remember(ctx: Context, p: FragmentProfile) {
        prefs(ctx).edit().putString(networkKey(ctx), p.toJson().toString()).apply()
    }

    fun recordNoProfile(ctx: Context) {
        prefs(ctx).edit().putString(networkKey(ctx), "$NONE:${System.currentTimeMillis()}").apply()
    }

    /**
     * True when a TLS handshake with a blocked site completes through the local SOCKS [port]
     * within [budgetMs]. Only reachability is tested, so the certificate is not checked and no
     * data is sent.
     */
    fun probeThroughSocks(port: Int, budgetMs: Int): Boolean = runCatching {
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", port), budgetMs)
            s.soTimeout = budgetMs
            val out = s.getOutputStream()
            val input = s.getInputStream()
            out.write(SmartSocksWire.greet())
            val method = SmartSocksWire.readExact(input, 2) ?: return false
            if (method[1].toInt() != SmartSocksWire.METHOD_NONE) return false
            out.write(SmartSocksWire.requestConnect(BLOCKED_HOST, 443))
            if (SmartSocksWire.readReply(input) != SmartSocksWire.REP_SUCCESS) return false
            val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(AnyCert), null) }
            (tls.socketFactory.createSocket(s, BLOCKED_HOST, 443, false) as SSLSocket).use { it.startHandshake() }
            true
        }
    }.getOrDefault(false)

    private object AnyCert : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun networkKey(ctx: Context): String = "net:" + NetworkIdentity.quick(ctx).key
}
