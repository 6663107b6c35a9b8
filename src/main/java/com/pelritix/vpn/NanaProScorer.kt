package com.pelritix.vpn

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * NanaProScorer — ranks endpoints by effective quality, not one raw
 * ping. Score = median(connect+TTFB ms) + JITTER_WEIGHT*(max-min) +
 * (1-successRate)*FAILURE_PENALTY, lower = better. Unmeasurable (no samples or
 * below reliability floor) scores Double.MAX_VALUE and is never ranked.
 */
object NanaProScorer {

    data class Score(
        val ok: Boolean,
        val value: Double,
        val medianMs: Int = -1,
        val jitterMs: Int = -1,
        val successRate: Double = 0.0,
        val kbps: Int = -1
    )

    private const val JITTER_WEIGHT = 0.5
    private const val FAILURE_PENALTY_MS = 4_000.0
    /**
     * With the defaults (3 rounds plus 4 burst, 7 samples), 6 successes give 0.857 and pass, while
     * 5 give 0.714 and are rejected.
     */
    private const val MIN_SUCCESS_RATE = 0.75

    private val REJECTED = Score(ok = false, value = Double.MAX_VALUE)

    /**
     * Throughput bonus: measured kbps lowers the composite score. Capped at
     * MAX_BONUS_MS so throughput can re-order healthy routes but never
     * rescue a rejected one.
     */
    private const val MAX_BONUS_MS = 1200.0
    private const val KBPS_FOR_FULL_BONUS = 30_000

    /**
     * Map measured throughput to an ms-bonus subtracted from a score.
     * Saturates at MAX_BONUS_MS; 0/negative kbps → 0 (never penalises).
     */
    private fun bonusFor(kbps: Int): Double {
        if (kbps <= 0) return 0.0
        // Example: 15,000 kbps gives 0.5 × 1200 = 600 ms, and anything at or above 30,000 kbps
        // gives the full 1200.
        val ratio = min(kbps, KBPS_FOR_FULL_BONUS).toDouble() / KBPS_FOR_FULL_BONUS
        return ratio * MAX_BONUS_MS
    }

    /**
     * Fold measured throughput into an existing Score.
     * !ok / kbps<=0 returns the score unchanged. Never alters the latency terms
     * or success rate — only subtracts a bounded bonus from `value` and records `kbps`.
     */
    fun withThroughput(score: Score, kbps: Int): Score {
        if (!score.ok || kbps <= 0) return score
        // A large bonus can push `value` below the latency terms, even below zero. Ranking only
        // compares values, so that still orders correctly.
        return score.copy(value = score.value - bonusFor(kbps), kbps = kbps)
    }

    /**
     * Evaluates the tunnel reachable at [socksPort]: a liveness probe, then
     * [rounds] sequential and [burst] parallel connect+TTFB samples.
     * Rejected if the tunnel is dead, no sample succeeds, or the success rate
     * falls below MIN_SUCCESS_RATE. With [withThroughput], a throughput probe
     * lowers the score via the capped bonus.
     */
    fun evaluate(
        socksPort: Int,
        timeoutMs: Int = 3000,
        rounds: Int = 3,           // sequential samples — median/jitter
        burst: Int = 4,            // PARALLEL samples — handshake burst
        withThroughput: Boolean = false
    ): Score {
        // Liveness gate: if the tunnel is dead, don't measure it, reject it.
        if (!NanaProProbe.measure(socksPort, timeoutMs).ok) return REJECTED

        val samplesMs = ArrayList<Int>(rounds)
        var ok = 0
        var total = 0
        repeat(rounds) {
            total++
            val s = NanaProProbe.measure(socksPort, timeoutMs)
            if (s.ok) {
                ok++
                samplesMs.add(s.connectMs + s.ttfbMs)
            }
        }
        // Parallel load: a route that wobbles under a burst gets rejected here.
        // Every submitted burst sample counts toward total, so a lost or
        // timed-out task lowers the success rate.
        if (burst > 0) {
            val pool = Executors.newFixedThreadPool(burst)
            try {
                val futures = (1..burst).map {
                    pool.submit(Callable { NanaProProbe.measure(socksPort, timeoutMs) })
                }
                futures.forEach { f ->
                    total++  // a submitted-but-lost task counts in the denominator
                    val s = try { f.get(timeoutMs + 1000L, TimeUnit.MILLISECONDS) }
                            catch (_: Exception) { null }
                    if (s != null && s.ok) { ok++; samplesMs.add(s.connectMs + s.ttfbMs) }
                }
            } finally {
                // This interrupts probes still running, so no pool thread outlives the call.
                pool.shutdownNow()
            }
        }

        if (samplesMs.isEmpty() || total == 0) return REJECTED
        val successRate = ok.toDouble() / total
        // Reliability floor: too many failed samples reject the route
        // regardless of its latency.
        if (successRate < MIN_SUCCESS_RATE) return REJECTED

        samplesMs.sort()
        // Picks the upper middle when the count is even. With 6 samples, index 3 is taken rather
        // than an average of indices 2 and 3.
        val median = samplesMs[samplesMs.size / 2]
        val jitter = samplesMs.last() - samplesMs.first()
        // Failed samples are also penalised in the value.
        val throughputKbps = if (withThroughput)
            // The throughput probe gets at least 6 s, however short timeoutMs is.
            NanaProProbe.measure(socksPort, Math.max(timeoutMs, 6_000), true).kbps
        else -1
        // Example: median 200, jitter 100 and 6/7 success give 200 + 50 + 571 = 821. A probe
        // reading 15,000 kbps then subtracts 600, leaving 221.
        val value = median + JITTER_WEIGHT * jitter + (1.0 - successRate) * FAILURE_PENALTY_MS -
            bonusFor(throughputKbps)
        return Score(ok = true, value = value, medianMs = median, jitterMs = jitter,
            successRate = successRate, kbps = throughputKbps)
    }

    /**
     * Drops rejected candidates and sorts the rest by score value plus the
     * candidate's [history] term, lowest first. The default history adds
     * nothing, so only the current value counts.
     */
    fun <T> rank(
        candidates: List<Pair<T, Score>>,
        history: (T) -> Double = { 0.0 }
    ): List<Pair<T, Score>> =
        candidates.filter { it.second.ok }
            .sortedBy { it.second.value + history(it.first) }

    /**
     * Connectivity confidence: true once [required] of [samples] parallel
     * probes through [socksPort] succeed. Fails fast: returns false as soon as
     * [required] successes can no longer be reached.
     */
    fun soak(socksPort: Int, samples: Int = 3, required: Int = 2,
             timeoutMs: Int = 4500, staggerMs: Long = 150L): Boolean {
        if (required <= 0) return true                 // nothing to verify
        if (samples < required) return false           // config cannot ever succeed
        // Sized to samples so every attempt can run at the same time.
        val pool = Executors.newFixedThreadPool(samples)
        try {
            val cx = ExecutorCompletionService<Boolean>(pool)
            repeat(samples) { i ->
                cx.submit(Callable {
                    // Stagger: attempts start staggerMs * index apart instead of all at once.
                    if (i > 0 && staggerMs > 0)
                        // An interrupt during the stagger, such as from shutdownNow, ends that
                        // attempt as a failure.
                        try { Thread.sleep(staggerMs * i) } catch (_: InterruptedException) { return@Callable false }
                    NanaProProbe.measure(socksPort, timeoutMs).ok
                })
            }
            var ok = 0; var left = samples
            repeat(samples) {
                // Bounded wait per result; an interrupt rejects immediately.
                val good = try { cx.poll(timeoutMs + 2_000L, TimeUnit.MILLISECONDS)?.get() ?: false }
                           catch (_: InterruptedException) { Thread.currentThread().interrupt(); return false }
                           catch (_: Exception) { false }
                left--
                if (good) ok++
                if (ok >= required) return true                 // confidence already met
                // Example: with samples=3 and required=2, two failures leave ok=0 and left=1, so
                // this returns false.
                if (ok + left < required) return false          // cannot be attained — early exit
            }
            return ok >= required
        } finally { pool.shutdownNow() }
    }
}
