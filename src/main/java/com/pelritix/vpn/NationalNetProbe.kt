package com.pelritix.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Active test for "national" (domestic-only) internet.
 *
 * It HTTP-probes hand-picked real sites and asks one question: does anything
 * OUTSIDE the country answer?
 */
object NationalNetProbe {

    enum class Verdict { RESTRICTED, OPEN, UNKNOWN }

    /** Outcome of a probe together with the per-round answer counts. */
    data class Report(
        val verdict: Verdict,
        /** 0..CONFIRM_ROUNDS, 0 when the probe was skipped */
        val rounds: Int,
        val domesticAnswered: List<Int>,
        val foreignAnswered: List<Int>,
        val reason: String,
    )

    /** Sites expected to stay reachable on the national network. */
    private val DOMESTIC_URLS = listOf(
        "https://www.time.ir",
        "https://www.javanelec.com",
        "https://www.zoomit.ir",
        "https://www.digikala.com",
        "https://www.varzesh3.com",
        "https://farsnews.ir",
    )
    /** Sites counted as reachable only through an international link. */
    private val FOREIGN_URLS = listOf(
        "https://www.namco.com",
        "https://www.cloudflare.com",
        "https://nic.com",
        "https://www.callofduty.com",
        "https://skymobiletm.ir",
        "https://ioda.inetintel.cc.gatech.edu",
    )

    /** "Domestic reachable but nothing foreign" has to hold for every one of these. */
    private const val CONFIRM_ROUNDS = 3
    /** Pause between rounds. */
    private const val GAP_BETWEEN_ROUNDS_MS = 2_500L
    /** Per-request timeout of the first round. */
    private const val FIRST_TIMEOUT_MS = 3_000
    /** Per-request timeout of the following rounds. */
    private const val CONFIRM_TIMEOUT_MS = 5_000
    /** Fewer domestic answers than this in a round means the link is too weak to judge. */
    private const val DOMESTIC_QUORUM = 2

    /**
     * Runs the probe without checking the device's network state first.
     */
    fun run(): Verdict = runDetailed(context = null).verdict

    /** Skips the probe (verdict UNKNOWN) when a VPN is up or there is no network with the internet capability. */
    fun run(context: Context): Verdict = runDetailed(context).verdict

    /**
     * A null context skips the VPN and network check and probes directly.
     */
    fun runDetailed(context: Context?): Report {
        if (context != null) {
            when (deviceState(context)) {
                DeviceState.VPN ->
                    return Report(Verdict.UNKNOWN, 0, emptyList(), emptyList(), "a VPN is the active network")
                DeviceState.NO_NETWORK ->
                    return Report(Verdict.UNKNOWN, 0, emptyList(), emptyList(), "no network with internet capability")
                DeviceState.OK -> {}
            }
        }

        val domestic = ArrayList<Int>()
        val foreign = ArrayList<Int>()
        for (round in 1..CONFIRM_ROUNDS) {
            // Round 1 uses the shorter timeout; rounds 2 and 3 use the longer one.
            val timeout = if (round == 1) FIRST_TIMEOUT_MS else CONFIRM_TIMEOUT_MS
            // d and f count answering domestic and foreign sites out of six each.
            val (d, f) = probeRound(timeout, context)
            domestic.add(d); foreign.add(f)

            // Any foreign answer ends it: open. Never call something restricted
            // when things outside the country answered even once.
            if (f > 0) return Report(Verdict.OPEN, round, domestic, foreign, "a foreign site answered")
            // Anything but meaningful domestic reachability -> too weak a link to judge.
            if (d == 0) return Report(Verdict.UNKNOWN, round, domestic, foreign, "nothing answered (offline or very weak link)")
            // The foreign check runs first, so one foreign answer gives OPEN even with zero
            // domestic answers. With a quorum of 2, exactly one domestic answer gives UNKNOWN.
            if (d < DOMESTIC_QUORUM) return Report(Verdict.UNKNOWN, round, domestic, foreign, "only $d domestic site(s) answered (weak link)")

            if (round < CONFIRM_ROUNDS) Thread.sleep(GAP_BETWEEN_ROUNDS_MS)
        }
        // This is reached only after three passing rounds. That takes about 35.5 s worst case:
        // 7500 + 11500 + 11500 ms of deadlines plus two 2500 ms gaps. It blocks the calling thread
        // throughout.
        return Report(
            Verdict.RESTRICTED, CONFIRM_ROUNDS, domestic, foreign,
            "domestic sites answered and no foreign site did, in all $CONFIRM_ROUNDS rounds",
        )
    }

    private enum class DeviceState { OK, VPN, NO_NETWORK }

    /** Whether probing makes sense on the active network. */
    private fun deviceState(context: Context): DeviceState {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            // Without a ConnectivityManager the state counts as OK and the probe still runs.
            as? ConnectivityManager ?: return DeviceState.OK
        // A null active network, or an exception from the lookup, yields no capabilities and so
        // NO_NETWORK.
        val caps = runCatching { cm.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
            ?: return DeviceState.NO_NETWORK
        // Under a VPN the probe would measure the tunnel, not the local link, so this is checked
        // before the internet capability.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return DeviceState.VPN
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return DeviceState.NO_NETWORK
        return DeviceState.OK
    }

    /**
     * The comma-separated sites of the "settings" pref [key] (named after the list), else
     * [fixed]; a run points them at this machine.
     */
    private fun sites(context: Context?, key: String, fixed: List<String>): List<String> =
        context?.applicationContext?.getSharedPreferences("settings", Context.MODE_PRIVATE)
            ?.getString(key, null)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() } ?: fixed

    /** One round: how many domestic sites answered, and how many foreign ones. */
    private fun probeRound(timeoutMs: Int, context: Context?): Pair<Int, Int> {
        val domesticUrls = sites(context, "DOMESTIC_URLS", DOMESTIC_URLS)
        // Domestic URLs must come first, because the take/drop split below relies on this order.
        val all = domesticUrls + sites(context, "FOREIGN_URLS", FOREIGN_URLS)
        // One thread per site -> one slow endpoint does not hold up the rest.
        val pool = Executors.newFixedThreadPool(all.size)
        val ok = try {
            // Tasks unfinished at the deadline are cancelled and count as unreachable, as do tasks
            // that threw. Example: 3000 ms timeout gives 7500 ms.
            pool.invokeAll(
                all.map { url -> Callable { reachable(url, timeoutMs) } },
                // Overall deadline: connect plus read timeout of a request, with some slack.
                timeoutMs * 2L + 1_500L,
                TimeUnit.MILLISECONDS,
            ).map { f ->
                if (f.isCancelled) false else runCatching { f.get() }.getOrDefault(false)
            }
        } finally {
            // This interrupts any request still running, so no thread outlives the round.
            pool.shutdownNow()
        }
        val d = ok.take(domesticUrls.size).count { it }
        val f = ok.drop(domesticUrls.size).count { it }
        return d to f
    }

    /** A 2xx/3xx response or 405 counts as reachable; any failure or timeout does not. */
    private fun reachable(urlString: String, timeoutMs: Int): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "HEAD"
                useCaches = false
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", USER_AGENT)
            }
            conn.connect()
            // Redirects are not followed but count; 405 means a live site refused HEAD.
            conn.responseCode.let { it in 200..399 || it == 405 }
        } catch (e: Exception) {
            false
        } finally {
            // Errors from disconnect are dropped so they cannot replace the result.
            runCatching { conn?.disconnect() }
        }
    }

    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/124.0 Mobile Safari/537.36"
}
