package com.pelritix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.json.JSONObject

/**
 * Identifies the physical (non-VPN) access network and its carrier, so the server can resolve the operator.
 *
 * The network is picked by TRANSPORT: the active one when it is not a VPN, otherwise a non-VPN network
 * with internet capability, preferring a validated one. Identity comes only from network type + carrier code.
 *
 * Two entry points:
 *  • [quick] — CHEAP, never touches the network; the cached identity or a local carrier GUESS.
 *  • [resolve] — does the one resolver_operator.php round-trip; must run off the main thread.
 */
object NetworkIdentity {

    data class Identity(
        val netType: String,      // "mobile" | "wifi" | "ethernet" | "other"
        val mccMnc: String,       // digits, "" if unknown
        val key: String,          // canonical/fallback key
        val name: String,         // English name
        val nameFa: String,       // Persian name
        val fromServer: Boolean = false,
    ) {
        /** Operator label in the language the user chose in this app. */
        fun display(): String = if (AppLanguage.current() == "fa") nameFa.ifBlank { name } else name
    }

    private class Raw(val netType: String, val mccMnc: String, val network: Long)

    /**
     * Written by resolve() on a worker thread and read by quick(), so readers copy it once into a
     * local to check and return the same snapshot.
     */
    @Volatile private var cached: Cached? = null
    /**
     * 10 × 60 000 = 600 000 ms.
     */
    private const val CACHE_MS = 10 * 60_000L

    private fun physicalNetwork(c: Context): Pair<Network?, NetworkCapabilities?> {
        val cm = c.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return Pair(null, null)
        return try {
            val active = cm.activeNetwork
            val activeCaps = active?.let { cm.getNetworkCapabilities(it) }
            // When a VPN is up it is usually the active network, so this early return only fires
            // when it isn't; otherwise the scan below looks for the underlying link.
            if (active != null && activeCaps != null && !activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return Pair(active, activeCaps)
            }
            var best: Pair<Network, NetworkCapabilities>? = null
            for (n in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(n) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                // Once a candidate exists, only a validated network replaces it.
                if (best == null || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) best = Pair(n, caps)
            }
            // No non-VPN internet network gives (null, null), which raw() reports as "other".
            Pair(best?.first, best?.second)
        } catch (_: Throwable) { Pair(null, null) }
    }

    @Suppress("DEPRECATION")
    private fun mobileOperator(c: Context): String {
        return try {
            val tm = c.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return ""
            val dds = try { SubscriptionManager.getDefaultDataSubscriptionId() } catch (_: Throwable) { -1 }
            // Any subscription id not above zero keeps the default TelephonyManager.
            val active = if (dds != -1 && dds > 0) tm.createForSubscriptionId(dds) else tm
            var code = active.networkOperator ?: ""
            // A usable operator code has at least 5 digits (3 MCC + 2 MNC); anything shorter falls
            // back to the SIM's home operator.
            if (code.length < 5) code = active.simOperator ?: ""
            // Keeps digits only, so "432-11" becomes "43211".
            code.filter { it.isDigit() }
        } catch (_: Throwable) { "" }
    }

    private fun raw(c: Context): Raw {
        val (net, caps) = physicalNetwork(c)
        // 0 when there is no network; this handle is part of the cache match.
        val handle = try { net?.networkHandle ?: 0L } catch (_: Throwable) { 0L }
        val nt = when {
            caps == null -> "other"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        // Only cellular gets a carrier code; every other type always has "".
        return Raw(nt, if (nt == "mobile") mobileOperator(c) else "", handle)
    }

    /** CHEAP: the cached identity if still current, else the local GUESS — never touches the network. */
    fun quick(c: Context): Identity {
        val r = raw(c)
        val ca = cached
        // A cache hit needs the same network handle, type and code, and an age under CACHE_MS.
        if (ca != null && ca.netType == r.netType && ca.mccMnc == r.mccMnc && ca.network == r.network &&
            System.currentTimeMillis() - ca.at < CACHE_MS) return ca.id
        return localGuess(r)
    }

    private class Cached(
        val network: Long, val netType: String, val mccMnc: String,
        val id: Identity, val at: Long
    )

    private fun localGuess(r: Raw): Identity {
        if (r.netType != "mobile") {
            // Wi-Fi, ethernet and "other" all share this one key; only netType differs.
            return Identity(r.netType, "", "wifi_unknown", "Wi-Fi / home internet", "وای‌فای / اینترنت خانگی")
        }
        return when (r.mccMnc) {
            "43211" -> Identity("mobile", r.mccMnc, "mci", "Hamrah-e Aval (MCI)", "همراه اول")
            "43220" -> Identity("mobile", r.mccMnc, "rightel", "Rightel", "رایتل")
            "43235" -> Identity("mobile", r.mccMnc, "irancell", "Irancell", "ایرانسل")
            "" -> Identity("mobile", "", "mobile", "Mobile data", "اینترنت همراه")
            else -> Identity("mobile", r.mccMnc, "mobile_${r.mccMnc}", "Mobile data (${r.mccMnc})", "اینترنت همراه (${r.mccMnc})")
        }
    }

    /** FULL: server-resolve via resolver_operator.php (guess fallback).
     *  MUST be called OFF the main thread (blocking network call). */
    fun resolve(c: Context): Identity {
        val r = raw(c)
        val ca = cached
        if (ca != null && ca.netType == r.netType && ca.mccMnc == r.mccMnc && ca.network == r.network &&
            System.currentTimeMillis() - ca.at < CACHE_MS) return ca.id
        val guess = localGuess(r)
        // Without a session token no request is made and nothing is cached.
        val token = SessionManager.getToken(c) ?: return guess
        val body = JSONObject().apply { put("token", token); put("net_type", r.netType); put("mcc_mnc", r.mccMnc) }
        val resp = AuthApi.resolverApiBlocking("/resolver_operator.php", body)
        if (resp is AuthApi.ResolverApi.Ok) {
            val json = resp.json
            // The key must be 1–40 chars of a-z, 0-9 or "_"; "mci" passes, "MCI" is rejected and
            // the guess is used.
            val key = json.optString("operator", "").takeIf { it.matches(Regex("^[a-z0-9_]{1,40}$")) }
            if (key != null) {
                // Only server answers are cached, so a guess is retried on the next call.
                return Identity(
                    r.netType, r.mccMnc, key,
                    json.optString("name", guess.name).ifBlank { guess.name },
                    json.optString("name_fa", guess.nameFa).ifBlank { guess.nameFa },
                    fromServer = true,
                ).also { cached = Cached(r.network, r.netType, r.mccMnc, it, System.currentTimeMillis()) }
            }
        }
        return guess
    }

    /** netType + mccMnc of the current physical network. */
    fun requestFields(c: Context): Pair<String, String> {
        val r = raw(c); return Pair(r.netType, r.mccMnc)
    }
}
