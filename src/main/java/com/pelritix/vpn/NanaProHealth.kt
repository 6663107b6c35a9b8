/*
 * Keeps a health record for each node in private SharedPreferences as a colon-separated string
 * under node.key, and sorts nodes by that record. Each record method reads the stored Score
 * through score(), changes some fields with copy(), and writes it back with apply(). Probe
 * failures count for 20 minutes and live failures for 15 minutes. After that they stop affecting
 * rank() and bias(), but the stored values stay. rank(context, nodes) orders nodes by
 * Score.rank(), lowest first, and prune drops records for nodes outside a given list.
 */
package com.pelritix.vpn

import android.content.Context
import android.content.SharedPreferences

object NanaProHealth {

    private const val PREFS = "nanapro_health"

    private const val FAILURE_TOLERANCE = 2
    /**
     * Probe failures older than 20 minutes (1,200,000 ms) are ignored, and so is a negative age,
     * which happens when the clock moves back.
     */
    private const val FAILURE_MEMORY_MS = 20 * 60_000L
    private const val LIVE_FAILURE_MEMORY_MS = 15 * 60_000L
    /**
     * recordSuccess treats any probe slower than 8,000 ms as a failure.
     */
    private const val LATENCY_CEILING_MS = 8_000

    private const val RECENT_FAILURE_PENALTY_MS = 1_500
    private const val THROUGHPUT_BONUS_PER_MBPS = 50
    private const val THROUGHPUT_BONUS_CEILING_MBPS = 30

    data class Score(
        val latencyMs: Int,
        val streak: Int,
        val failures: Int,
        val kbps: Int = 0,
        val failedAtMs: Long = 0L,
        val liveFails: Int = 0,
        val liveFailedAtMs: Long = 0L,
    ) {
        /**
         * A success recorded with 0 ms stores latency 0, so the node still counts as never having
         * worked.
         */
        val everWorked get() = latencyMs > 0

        private fun liveFailures(): Int =
            if (failures <= 0 || failedAtMs <= 0L) 0
            else if (System.currentTimeMillis() - failedAtMs in 0..FAILURE_MEMORY_MS) failures
            else 0

        fun recentLiveFails(): Int =
            if (liveFails <= 0 || liveFailedAtMs <= 0L) 0
            else if (System.currentTimeMillis() - liveFailedAtMs in 0..LIVE_FAILURE_MEMORY_MS) liveFails
            else 0

        /**
         * The field order must match the indices that score() parses.
         */
        fun encode(): String = "$latencyMs:$streak:$failures:$kbps:$failedAtMs:$liveFails:$liveFailedAtMs"

        private fun throughputBonus(): Int =
            if (kbps <= 0) 0
            else (kbps / 1000).coerceAtMost(THROUGHPUT_BONUS_CEILING_MBPS) * THROUGHPUT_BONUS_PER_MBPS

        // Lower is better; recently failing or untested nodes are pushed into fixed high tiers.
        fun rank(): Int {
            val liveFails = recentLiveFails()
            if (liveFails > 0) {
                // With 2 live failures and 300 ms latency this gives 800,000 + 40,000 + 300 =
                // 840,300. At the cap of 5 failures the tier reaches 900,000 + latency, which is
                // the same value as the probe-failure tier.
                return 800_000 + liveFails.coerceAtMost(5) * 20_000 + latencyMs
            }
            val recentFailures = liveFailures()
            if (recentFailures >= FAILURE_TOLERANCE) return 900_000 + latencyMs
            if (!everWorked && recentFailures >= 1) return 700_000
            if (!everWorked) return 500_000
            // With 400 ms latency, 1 recent failure, streak 3 and 12,000 kbps this gives 400 +
            // 1,500 - 1,500 - 600 = -200, so the result can be negative.
            return latencyMs +
                (recentFailures * RECENT_FAILURE_PENALTY_MS) -
                streak.coerceAtMost(5) * 500 -
                throughputBonus()
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun score(context: Context, node: ShardNode): Score {
        // A node with no record gets an all-zero Score, which ranks at 500,000 as untested.
        val raw = prefs(context).getString(node.key, null) ?: return Score(0, 0, 0)
        // Missing or unparsable fields become 0, so shorter strings still load.
        val p = raw.split(':')
        return Score(
            p.getOrNull(0)?.toIntOrNull() ?: 0,
            p.getOrNull(1)?.toIntOrNull() ?: 0,
            p.getOrNull(2)?.toIntOrNull() ?: 0,
            p.getOrNull(3)?.toIntOrNull() ?: 0,
            p.getOrNull(4)?.toLongOrNull() ?: 0L,
            p.getOrNull(5)?.toIntOrNull() ?: 0,
            p.getOrNull(6)?.toLongOrNull() ?: 0L,
        )
    }

    fun recordSuccess(context: Context, node: ShardNode, latencyMs: Int) {
        if (latencyMs > LATENCY_CEILING_MS) {
            recordFailure(context, node)
            return
        }
        val current = score(context, node)
        // The new sample gets two thirds of the weight: with 300 stored and 600 new, (300 + 1,200)
        // / 3 = 500. Live-failure fields are kept.
        val blended = if (current.everWorked) (current.latencyMs + latencyMs * 2) / 3 else latencyMs
        prefs(context).edit()
            .putString(node.key, current.copy(latencyMs = blended, streak = current.streak + 1, failures = 0, failedAtMs = 0L).encode())
            .apply()
    }

    fun recordThroughput(context: Context, node: ShardNode, kbps: Int) {
        if (kbps <= 0) return
        val current = score(context, node)
        // Blends the same way as latency; an old value of 0 means the new sample is stored as is.
        val blended = if (current.kbps > 0) (current.kbps + kbps * 2) / 3 else kbps
        prefs(context).edit()
            .putString(node.key, current.copy(kbps = blended).encode())
            .apply()
    }

    fun recordFailure(context: Context, node: ShardNode) {
        val current = score(context, node)
        prefs(context).edit()
            .putString(node.key, current.copy(streak = 0, failures = current.failures + 1, failedAtMs = System.currentTimeMillis()).encode())
            .apply()
    }

    fun recordLiveFailure(context: Context, node: ShardNode) {
        val current = score(context, node)
        prefs(context).edit()
            .putString(
                node.key,
                current.copy(streak = 0, liveFails = current.recentLiveFails() + 1, liveFailedAtMs = System.currentTimeMillis()).encode(),
            )
            .apply()
    }

    fun recordLiveSuccess(context: Context, node: ShardNode) {
        val current = score(context, node)
        // Skips the write when there is nothing to clear.
        if (current.liveFails == 0 && current.liveFailedAtMs == 0L) return
        prefs(context).edit()
            .putString(node.key, current.copy(liveFails = 0, liveFailedAtMs = 0L).encode())
            .apply()
    }

    /**
     * With 1 recent live failure and streak 5 this gives 1,500 - 150 = 1,350.
     */
    fun bias(context: Context, node: ShardNode): Double =
        score(context, node).let { s ->
            s.recentLiveFails() * 1500.0 - s.streak.coerceAtMost(3) * 50.0
        }

    fun rank(context: Context, nodes: List<ShardNode>): List<ShardNode> {
        val scores = nodes.associateWith { score(context, it) }
        // Scores are read once per node before sorting, not once per comparison.
        return nodes.sortedBy { scores[it]?.rank() ?: 500_000 }
    }

    fun prune(context: Context, nodes: List<ShardNode>) {
        val keep = nodes.map { it.key }.toSet()
        val edit = prefs(context).edit()
        // An empty list removes every record.
        prefs(context).all.keys.forEach { if (it !in keep) edit.remove(it) }
        edit.apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
