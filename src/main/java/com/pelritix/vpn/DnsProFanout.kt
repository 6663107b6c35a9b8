/*
 * Runs a loopback UDP relay for DNS. It gives each incoming query a fresh random 16-bit ID and
 * sends copies to chosen upstream resolvers. The first acceptable NOERROR answer goes back to the
 * client with the client's ID restored. The pending map, keyed by the rewritten ID, and all
 * per-resolver statistics belong to the reactor thread. Other threads only set @Volatile settings
 * or queue tasks. Each reactor loop reads the front socket (onQuery, choose, send), then the
 * resolver sockets (drainResolver, onAnswer, handleAnswer, deliver), then calls sweep(). sweep()
 * releases held answers, expires or re-sends pending queries and runs the spread, ejection and
 * timing checks. start() must run before any of this, and stop() tears it down.
 */
package com.pelritix.vpn

import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedSelectorException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Connects the engine to a group of DNS servers: one local front port on
 * 127.0.0.1 receives the queries, and behind it one UDP socket per real
 * resolver. Every query is sent to several of them at the same time and the
 * first genuine answer wins.
 *
 * On top of that:
 *   - EJECTION: a resolver whose answer rate or round trip is much worse than
 *     the group's is taken out of the rotation for a while (longer each time),
 *     never leaving fewer than half of the group in play.
 *   - SMART TIMING: the re-send delay follows the group's observed round trip
 *     percentiles, and re-sending silent queries is switched on and off by the
 *     measured loss.
 *
 * All the logic runs on ONE thread (the reactor); resetSockets() hands its
 * work over through a task queue + wakeup.
 */
object DnsProFanout {

    /**
     * Default for start's waitMs. It is clamped to 500..10000 ms and becomes answerWaitMs, the age
     * at which sweep drops a pending query.
     */
    private const val ANSWER_WAIT_MS = 2500
    private const val BENCH_AFTER = 4                // failures in a row before resting
    private const val BENCH_MAX_MS = 60_000L         // cap for the resting backoff
    private const val BENCH_MIN_MS = 10_000L         // first resting period
    private const val BURST = 256                    // datagrams read per readiness event
    private const val DEAD_FAILS = 24                // failures in a row with no answer ever = dead
    private const val EJECT_CONFIRM_EVALS = 2        // mild degradation: confirm over 2 evals
    private const val EJECT_EXTREME_RATE = 0.25      // < 1/4 of the group's median rate: out at once
    /**
     * Time after the last ejection before a resolver that behaves again can get its ejection
     * period reset to EJECT_MIN_MS.
     */
    private const val EJECT_FORGIVE_MS = 120_000L
    private const val EJECT_MAX_MS = 300_000L
    /**
     * Groups of this size or smaller never eject anyone, and it is also the floor for the number
     * of resolvers kept in rotation.
     */
    private const val EJECT_MIN_KEEP = 2
    private const val EJECT_MIN_MS = 30_000L
    /**
     * Windowed wins plus failures a resolver needs before its rate is compared with the group's.
     */
    private const val EJECT_MIN_SAMPLES = 20
    private const val EJECT_REL_RATE = 0.5           // < half the group's median rate
    /**
     * Slow median means p50 > max(900, 3 × group median p50). A group median of 200 ms gives a
     * threshold of 900 ms; a median of 400 ms gives 1200 ms.
     */
    private const val EJECT_RTT_FACTOR = 3.0
    private const val EJECT_RTT_FLOOR_MS = 900
    private const val EVAL_MS = 5_000L
    /**
     * copyLimit = spread + 2, capped to the group size: the most copies one query may ever have.
     */
    private const val EXTRA_COPIES = 2
    private const val FATAL_HICCUPS = 30
    private const val FATAL_SEND_FAILS = 60
    /**
     * Each query adds hedgeRatio credit and each hedged re-send costs 1.0. At 0.6, about six
     * re-sends per ten queries can be sustained, with at most 64 saved up for bursts.
     */
    private const val HEDGE_CREDIT_CAP = 64.0
    /**
     * Hysteresis: re-sending turns on at 3% loss and off only below 1.5%, so a loss rate between
     * the two keeps the current state.
     */
    private const val HEDGE_OFF_LOSS = 0.015
    private const val HEDGE_ON_LOSS = 0.03
    private const val HEDGE_RATIO_NATIONAL = 0.6
    private const val HEDGE_RATIO_NORMAL = 2.0
    /**
     * How long sweep keeps an empty NOERROR answer back before delivering it anyway.
     */
    private const val HOLD_MS = 150L
    private const val MAX_INFLIGHT = 8000            // safety valve if there's a flood
    private const val MAX_PACKET = 4096
    private const val MAX_SPREAD = 3
    private const val MEM_MAX_AGE_MS = 86_400_000L
    private const val MEM_START_OUT_MS = 45_000L
    /**
     * Range for retryMs when derived from the answer wait in start: 2500 × 45 / 100 = 1125 ms, and
     * 800 ms would give 360, raised to 400.
     */
    private const val MIN_RETRY_MS = 400L
    /**
     * Floor for retryMs when adaptTiming derives it from the group p90.
     */
    private const val MIN_WAIT_MS = 800L
    private const val REPORT_FIRST_MS = 15_000L
    private const val REPORT_MS = 30_000L
    private const val RING = 256
    private const val RTT_ALPHA = 0.2
    private const val SILENT_WARN_MS = 20_000L
    /**
     * Relative slowness cut for firstChoice: a best rtt of 200 ms allows up to max(350, 500) = 500
     * ms.
     */
    private const val SLOW_FACTOR = 2.5
    private const val SLOW_FLOOR_MS = 350.0
    private const val SMART_DWELL_MS = 30_000L       // minimum time AT a level before moving again
    private const val SMART_LOSS_LOWER = 0.2         // loss ceiling to LOWER the spread
    private const val SMART_LOSS_RAISE = 0.3         // loss level to RAISE it again
    private const val SMART_WINDOW = 200L            // queries between smart decisions
    private const val SPREAD = 3
    private const val TARGET_RING = 64               // round trips kept per resolver for percentiles
    /**
     * The select timeout, so sweep runs at least about every 50 ms even with no traffic.
     */
    private const val TICK_MS = 50L

    private class Counter { @Volatile var count = 0L; fun inc() { count++ }; fun reset() { count = 0L } }

    /**
     * Per-resolver state, keyed by the entry string as given to start. The reactor updates it, and
     * stats, ranked and the report read it.
     */
    class Target(val key: String, val addr: InetSocketAddress) {
        /**
         * chan and sel are replaced together by openSocket; the key's attachment is this Target,
         * which the reactor uses to route reads.
         */
        var chan: DatagramChannel? = null
        var sel: SelectionKey? = null
        @Volatile var wins = 0          // genuine answers, lifetime
        @Volatile var winsW = 0         // window (decays): reference for ejection
        @Volatile var fails = 0         // failures in a row (reset on a good answer)
        @Volatile var failsW = 0        // window
        /**
         * Length of the next rest. It doubles after each rest starts, 10 → 20 → 40 → 60 s, and
         * good() resets it.
         */
        @Volatile var benchMs = BENCH_MIN_MS
        @Volatile var benchedUntil = 0L
        @Volatile var ejectedUntil = 0L       // ejection heuristic (separate from resting)
        @Volatile var ejections = 0           // how many times it was taken out
        @Volatile var lastEjectAt = 0L
        @Volatile var ejectMs = EJECT_MIN_MS  // next ejection period
        @Volatile var badEvals = 0            // consecutive degraded evaluations
        @Volatile var lastReason = ""         // why it was taken out, readable for the log
        @Volatile var rtt = 0.0               // EWMA of the round trip (ms), 0 = never seen
        var sent = 0L          // actual sends to the socket
        var answerN = 0L       // answers received from this resolver
        var bytesIn = 0L       // answer bytes (average = bytesIn / answerN)
        var answerMax = 0      // largest answer seen
        var nxdomainCount = 0  // RCODE 3
        var servfailCount = 0  // RCODE 2
        var refusedCount = 0   // RCODE 5
        var forgedCount = 0    // NOERROR that doesn't answer the question asked
        var otherErrCount = 0  // other RCODE
        var truncatedCount = 0 // TC=1
        var okN = 0L           // genuine answers counted for the per-resolver rate
        var lateN = 0L         // answers that came after the query was finished

        /**
         * Circular buffer of the last 64 round trips; ringN counts every sample, so slot ringN %
         * 64 holds the oldest once full.
         */
        private val ring = IntArray(TARGET_RING)
        private var ringN = 0
        private fun sample(ms: Int) { ring[ringN % TARGET_RING] = ms; ringN++ }

        // percentile q (0..1) of the recent round trips; -1 while fewer than `min` samples
        fun percentile(q: Double, min: Int = 8): Int {
            // Only filled slots are used until the ring wraps. With n = 10 and q = 0.9 the index
            // is (9 × 0.9).toInt() = 8, the ninth smallest value.
            val n = minOf(ringN, TARGET_RING)
            if (n < min) return -1
            val tmp = ring.copyOf(n); tmp.sort()
            return tmp[((n - 1) * q).toInt()]
        }

        /**
         * Never gave a genuine answer and failed 24 times in a row. choose skips such resolvers in
         * its second pass.
         */
        fun isDead(): Boolean = wins == 0 && fails >= DEAD_FAILS

        /**
         * A genuine answer clears the failure streak and any rest. The EWMA seeds with the first
         * sample; with rtt 100 and a new 200 ms sample it becomes 100 × 0.8 + 200 × 0.2 = 120.
         */
        fun good(rttMs: Long) {
            wins++; winsW++; fails = 0
            benchedUntil = 0L; benchMs = BENCH_MIN_MS
            rtt = if (rtt == 0.0) rttMs.toDouble() else rtt * (1 - RTT_ALPHA) + rttMs * RTT_ALPHA
            okN++
            sample(rttMs.toInt().coerceIn(0, 60_000))
        }

        /**
         * A rest starts only on the 4th or later consecutive failure when not already resting, so
         * failures during a rest don't extend it. A failure after the rest ends starts the next,
         * doubled one.
         */
        fun bad(now: Long) {
            fails++; failsW++
            if (fails >= BENCH_AFTER && benchedUntil <= now) {
                benchedUntil = now + benchMs
                benchMs = (benchMs * 2).coerceAtMost(BENCH_MAX_MS)
            }
        }

        // resolver "healthy" to send to = not resting nor ejected
        fun healthy(now: Long) = benchedUntil <= now && ejectedUntil <= now
    }

    /**
     * One send of a query to one resolver. replied is set on an answer or a failed send. charged
     * marks a silent copy already counted as a failure by the retry timer, so expiry doesn't count
     * it again.
     */
    private class Copy(val target: Target, val at: Long) { var replied = false; var charged = false }

    /**
     * query is rewritten in place with the new ID after construction; idHi and idLo keep the
     * client's original ID for the reply.
     */
    private class Pending(
        val query: ByteArray,
        val from: InetSocketAddress,
        val idHi: Byte,
        val idLo: Byte,
        val at: Long,
    ) {
        /**
         * Holds at most copyLimit copies, which is never above MAX_SPREAD + EXTRA_COPIES = 5.
         */
        val copies = ArrayList<Copy>(5)
        /**
         * Start of the retry timer in sweep; every send and every skipped re-send resets it.
         */
        var lastSendAt = at
        var delivered = false
        var held: ByteArray? = null    // empty NOERROR held back while other copies may still answer
        var heldAt = 0L

        /**
         * False when there are no copies or every copy has replied or failed, which is when
         * retryMore may add another.
         */
        fun outstanding(): Boolean = copies.any { !it.replied }
    }

    // answer delayed by the network simulation
    private class Due(val at: Long, val target: Target, val answer: ByteArray)

    // attachment of the front socket's selection key
    private object FrontTag

    /**
     * Per-resolver memory kept across runs: marks, p90 in ms, success percent and the time it was
     * taken. memorySnapshot produces it and applyMemory uses it.
     */
    class Mem(val bad: Int, val p90: Int, val ratePct: Int, val at: Long)

    @Volatile private var frontCh: DatagramChannel? = null
    @Volatile private var selector: Selector? = null
    private var thread: Thread? = null
    @Volatile private var targets: List<Target> = emptyList()
    /**
     * Loopback port of the front socket; 0 while stopped or after a failed start.
     */
    @Volatile var port: Int = 0
        private set
    @Volatile var running = false
        private set
    /**
     * Set when the reactor gives up or when 60 sends in a row fail; cleared by start.
     */
    @Volatile var fatal: String? = null
        private set

    private var answeredMark = 0L
    private var lateMark = 0L
    /**
     * Total group samples ever taken; gRing is written at groupSamples % RING, so it holds the
     * most recent 256.
     */
    private var groupSamples = 0
    private val gRing = IntArray(RING)     // round trips of the whole group
    /**
     * hedgeAllowed is the caller's switch; hedgeOn is whether re-sending is active now, which
     * adaptTiming may toggle by loss.
     */
    @Volatile private var hedgeAllowed = false
    @Volatile private var hedgeOn = false
    private var lastEvalAt = 0L
    private var lastFullAt = 0L
    @Volatile private var lastLogAt = 0L
    @Volatile private var lastQueryAt = 0L
    private var lastReportAt = 0L
    @Volatile private var lastSilentWarnAt = 0L
    private var lastSummaryAt = 0L
    // group-level loss: window marks of queries vs unanswered
    private var lossQMark = 0L
    private var lossUMark = 0L
    /**
     * Counts firstChoice calls; every 32nd one uses the whole group.
     */
    private var probeTick = 0
    /**
     * Round-robin cursor, masked to stay non-negative across overflow.
     */
    private var rr = 0
    /**
     * Failed sends in a row across all resolvers; a successful send or a genuine answer resets it.
     */
    private var sendFailStreak = 0
    // true when the last failed send means the socket itself is unusable
    private var sendFatal = false
    // Network simulation (tests only): 1 = 20% loss; 2 = 30% of answers from every other
    // resolver delayed 2.2 s; 3 = periodic full outage; 4 = all of them combined.
    @Volatile private var simMode = 0
    private var simStartedAt = 0L
    /**
     * Baselines for smartGuard's window of 200 queries; resetSmartWindow and smartGuard move them.
     */
    @Volatile private var smartAnswers = 0L
    @Volatile private var smartChangedAt = 0L
    @Volatile private var smartExtras = 0L
    @Volatile private var smartLost = 0L
    @Volatile private var smartLowered = false
    @Volatile private var smartQueries = 0L
    @Volatile private var startedAt = 0L
    private val simQueue = ArrayDeque<Due>()
    private var lastSig = ""               // signature of the group's last reported state
    /**
     * Placeholders that start() overwrites from waitMs.
     */
    @Volatile private var answerWaitMs = 2500L
    @Volatile private var retryMs = 1100L
    /**
     * spreadCount is the number of copies sent now; configuredSpread is what the caller asked for,
     * which smartGuard returns to.
     */
    @Volatile private var spreadCount = SPREAD
    @Volatile private var configuredSpread = SPREAD
    @Volatile private var guardMode = DnsProTuning.GuardMode.OFF
    @Volatile private var ejectOn = true
    @Volatile private var hedgeRatio = HEDGE_RATIO_NATIONAL
    @Volatile private var smartTiming = true
    /**
     * Holds the clamped waitMs as set by start().
     */
    @Volatile private var waitCeilingMs = 2500L
    @Volatile private var mode = DnsProTuning.ResolverMode.ROUNDROBIN
    @Volatile private var copyLimit = SPREAD + EXTRA_COPIES
    /**
     * Work for the reactor. Each closure gets the live selector and runs at the top of a loop
     * iteration.
     */
    private val tasks = ConcurrentLinkedQueue<(Selector) -> Unit>()
    /**
     * Keyed by the rewritten 16-bit ID. Entries stay after delivery until they expire, so later
     * copies count as duplicates instead of late answers.
     */
    private val pending = HashMap<Int, Pending>()
    /**
     * Draws the rewritten IDs, so no ID can be told from the ones before it.
     */
    private val idRandom = SecureRandom()
    // budget for re-sending silent queries: grows per query, spent per re-send
    private var hedgeCredit = 8.0

    private val queries = Counter()
    private val answered = Counter()
    private val duplicates = Counter()
    private val unanswered = Counter()
    private val hedged = Counter()
    private val late = Counter()
    private val dropped = Counter()
    private val sendFail = Counter()
    private val nxdomain = Counter()
    private val servfail = Counter()
    private val refused = Counter()
    private val otherErr = Counter()
    private val forged = Counter()
    private val retried = Counter()
    private val toCoreFail = Counter()
    private val rebuilt = Counter()
    private val hedgeSkipped = Counter()
    /**
     * Lets start() reset every counter in one loop.
     */
    private val counters = listOf(
        queries, answered, duplicates, unanswered, hedged, late, dropped, sendFail, nxdomain,
        servfail, refused, otherErr, forged, retried, toCoreFail, rebuilt, hedgeSkipped,
    )
    @Volatile private var lastLoggedQueries = -1L  // only log stats if queries moved

    /**
     * Read from other threads without locking; values may lag the reactor slightly.
     */
    val answeredCount: Long get() = answered.count
    val queriesCount: Long get() = queries.count
    val unansweredCount: Long get() = unanswered.count
    val forgedCount: Long get() = forged.count
    val servfailCount: Long get() = servfail.count

    /**
     * Synchronized with stop(). It replaces any running group, parses "host:port" entries and
     * opens the front and resolver sockets. It then starts the reactor and returns false when no
     * entry is a usable IPv4 address or any socket fails to open.
     */
    @Synchronized
    fun start(
        list: List<String>,
        waitMs: Int = ANSWER_WAIT_MS,
        spread: Int = SPREAD,
        resolverMode: DnsProTuning.ResolverMode = DnsProTuning.ResolverMode.ROUNDROBIN,
        ejectSlow: Boolean = true,
        national: Boolean = true,
        smartTime: Boolean = true,
        hedge: Boolean = false,
        sim: Int = 0,
    ): Boolean {
        // Tears down any previous group first, so a second start fully replaces it.
        stop()
        mode = resolverMode
        smartTiming = smartTime
        groupSamples = 0
        lateMark = 0L
        answeredMark = 0L
        lastReportAt = 0L
        hedgeAllowed = hedge
        // With smart timing, re-sending starts off and adaptTiming turns it on by loss; without
        // smart timing it is on whenever allowed.
        hedgeOn = hedge && !smartTime
        lossQMark = 0L
        lossUMark = 0L
        simMode = sim
        simStartedAt = System.currentTimeMillis()
        simQueue.clear()
        lastSig = ""
        lastFullAt = 0L
        lastSummaryAt = 0L
        if (sim != 0) {
            ConnectionLog.record(
                "Last Net: NETWORK SIMULATION ON (mode $sim) - answers are dropped / delayed on purpose, test only"
            )
        }
        ejectOn = ejectSlow
        hedgeRatio = if (national) HEDGE_RATIO_NATIONAL else HEDGE_RATIO_NORMAL
        hedgeCredit = 8.0
        lastEvalAt = 0L
        guardMode = DnsProTuning.GuardMode.OFF
        smartLowered = false
        // waitMs 2500 gives retryMs 1125; 10000 gives 4500, capped to 1500.
        waitCeilingMs = waitMs.coerceIn(500, 10_000).toLong()
        answerWaitMs = waitCeilingMs
        retryMs = (answerWaitMs * 45L / 100L).coerceIn(MIN_RETRY_MS, 1500L)

        val parsed = list.mapNotNull { entry ->
            val host = entry.substringBeforeLast(':', entry)
            val portNum = entry.substringAfterLast(':', "53").toIntOrNull() ?: 53
            if (DnsProTuning.isIpv4(host)) Target(entry, InetSocketAddress(InetAddress.getByName(host), portNum)) else null
        }.distinctBy { it.key }
        if (parsed.isEmpty()) return false

        // Spread 3 with only two resolvers becomes 2, and copyLimit then becomes 2 as well.
        configuredSpread = spread.coerceIn(1, MAX_SPREAD).coerceAtMost(parsed.size)
        spreadCount = configuredSpread
        copyLimit = (spreadCount + EXTRA_COPIES).coerceAtMost(parsed.size)

        // Kept outside the try so the catch can close whatever was opened.
        var sel: Selector? = null
        var ch: DatagramChannel? = null
        try {
            val newSel = Selector.open()
            sel = newSel
            val newCh = DatagramChannel.open()
            ch = newCh
            newCh.configureBlocking(false)
            // Port 0 lets the system pick a free loopback port, read back into port below.
            newCh.socket().bind(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0))
            // Larger buffers are best effort; a refusal leaves the system default.
            runCatching { newCh.socket().receiveBufferSize = 1 shl 20 }
            runCatching { newCh.socket().sendBufferSize = 1 shl 20 }
            // FrontTag lets the reactor tell front reads from resolver reads.
            newCh.register(newSel, SelectionKey.OP_READ, FrontTag)
            port = newCh.socket().localPort
            targets = parsed
            // Runs before the reactor thread exists, so registering with the selector here doesn't
            // race a select.
            for (t in parsed) openSocket(t, newSel)
            selector = newSel
            frontCh = newCh
            // Cleared and reset after the sockets are up, so a failed start leaves the old
            // counters alone.
            tasks.clear()
            pending.clear()
            for (c in counters) c.reset()
            fatal = null
            sendFailStreak = 0
            startedAt = System.currentTimeMillis()
            lastLogAt = startedAt
            lastLoggedQueries = -1L
            lastQueryAt = startedAt
            lastSilentWarnAt = startedAt
            // Must be true before the thread starts, since the reactor loop exits as soon as it
            // reads false.
            running = true
            val reactorThread = Thread({ reactor(newSel, newCh) }, "dnspro-fanout")
            // Daemon, so a group left running doesn't keep the process alive.
            reactorThread.isDaemon = true
            reactorThread.start()
            thread = reactorThread
            return true
        } catch (e: Exception) {
            ConnectionLog.record("Last Net: resolver group failed to start: ${e.message}")
            runCatching { ch?.close() }
            runCatching { sel?.close() }
            for (t in parsed) {
                runCatching { t.chan?.close() }
                t.chan = null
            }
            targets = emptyList()
            selector = null
            frontCh = null
            port = 0
            return false
        }
    }

    /**
     * running goes false first, and wakeup makes a blocked select return at once. Closing the
     * selector then ends a select that is still running with ClosedSelectorException.
     */
    @Synchronized
    fun stop() {
        running = false
        val sel = selector
        runCatching { sel?.wakeup() }
        runCatching { frontCh?.close() }
        for (t in targets) {
            runCatching { t.chan?.close() }
            t.chan = null
            t.sel = null
        }
        runCatching { sel?.close() }
        val th = thread
        thread = null
        // Joining its own thread would wait on itself, so the reactor is joined only from another
        // thread, for at most 500 ms.
        if (th != null && th != Thread.currentThread()) {
            runCatching { th.join(500L) }
        }
        selector = null
        frontCh = null
        tasks.clear()
        pending.clear()
        port = 0
    }

    /**
     * Rebinds every resolver socket to a new local port. The work is queued for the reactor so
     * register runs on the thread that selects; answers sent to the old ports are no longer read.
     */
    fun resetSockets() {
        if (!running) return
        tasks.add { sel ->
            for (t in targets) runCatching { openSocket(t, sel) }
        }
        runCatching { selector?.wakeup() }
    }

    /**
     * Undoes a lowered spread and restarts the smart window, so the next decision uses only
     * queries after this call.
     */
    fun forgetLowered() {
        if (smartLowered) {
            smartLowered = false
            applySpread(configuredSpread)
        }
        resetSmartWindow()
    }

    /**
     * With 2 resolvers and k = 3, spread becomes 2 and copyLimit 2; with 6 resolvers and k = 1,
     * spread is 1 and copyLimit 3.
     */
    private fun applySpread(k: Int) {
        val size = targets.size
        if (size == 0) return
        spreadCount = k.coerceIn(1, MAX_SPREAD).coerceAtMost(size)
        copyLimit = (spreadCount + EXTRA_COPIES).coerceAtMost(size)
    }

    /**
     * Moves the window baselines to the current counters and restarts the dwell time.
     */
    private fun resetSmartWindow() {
        smartQueries = queries.count
        smartAnswers = answered.count
        smartExtras = duplicates.count
        smartLost = unanswered.count
        smartChangedAt = System.currentTimeMillis()
    }

    fun setSpread(k: Int, guard: DnsProTuning.GuardMode) {
        if (targets.isEmpty()) return
        configuredSpread = k.coerceIn(1, MAX_SPREAD).coerceAtMost(targets.size)
        guardMode = guard
        smartLowered = false
        applySpread(configuredSpread)
        resetSmartWindow()
        ConnectionLog.record(
            "Last Net: resolver group spread now $spreadCount" + when {
                guard == DnsProTuning.GuardMode.OFF -> " (guard off: kept)"
                spreadCount > 1 -> " (smart guard: lowered only while few queries are lost)"
                else -> ""
            }
        )
    }

    fun setSpread(k: Int, adaptive: Boolean = false) {
        setSpread(k, if (adaptive) DnsProTuning.GuardMode.SMART else DnsProTuning.GuardMode.OFF)
    }

    // Smart guard: drops to one copy on a clean path, goes back up when that loses queries.
    private fun smartGuard(now: Long) {
        // A configured spread of 1 has nothing to lower, so the guard stays idle.
        if (guardMode != DnsProTuning.GuardMode.SMART || configuredSpread <= 1) return
        val q = queries.count - smartQueries
        // The baselines move even while the dwell time blocks a change, so each decision sees only
        // its own 200 queries.
        if (q < SMART_WINDOW) return
        val useful = answered.count - smartAnswers
        val extras = duplicates.count - smartExtras
        val lost = unanswered.count - smartLost
        smartQueries = queries.count
        smartAnswers = answered.count
        smartExtras = duplicates.count
        smartLost = unanswered.count
        if (now - smartChangedAt < SMART_DWELL_MS) return
        val loss = lost.toDouble() / q
        if (!smartLowered) {
            // Example: q = 200, useful = 180, extras = 100 and 10 lost. Since 200 > 180 and a loss
            // of 5% < 20%, spread drops to 1.
            if (useful >= 100L && 2 * extras > useful && loss < SMART_LOSS_LOWER) {
                smartLowered = true
                smartChangedAt = now
                applySpread(1)
                ConnectionLog.record(
                    "Last Net: spread lowered to 1 - clean path (${(loss * 100).toInt()}% lost), " +
                        "$extras extra answers for $useful useful ones"
                )
            }
        } else if (loss >= SMART_LOSS_RAISE) {
            smartLowered = false
            smartChangedAt = now
            applySpread(configuredSpread)
            ConnectionLog.record(
                "Last Net: spread back to $spreadCount - ${(loss * 100).toInt()}% of the queries were lost with one copy"
            )
        }
    }

    /**
     * winsW 6 and failsW 2 give 0.75; with no samples the divisor is 1 and the rate is 0.
     */
    private fun rate(t: Target): Double = t.winsW.toDouble() / (t.winsW + t.failsW).coerceAtLeast(1)

    /**
     * Runs at most every 5 s. It adapts timing, may eject the single worst resolver and may
     * shorten forgiven periods. It always ends by halving the windows so older results weigh less.
     */
    private fun evaluateResolvers(now: Long) {
        if (now - lastEvalAt < EVAL_MS) return
        lastEvalAt = now
        if (smartTiming) adaptTiming()
        if (!ejectOn) {
            decayWindows()
            return
        }
        val all = targets
        // With two or fewer resolvers nobody is ejected, but windows still decay below.
        if (all.size > EJECT_MIN_KEEP) {
            val inRotation = all.filter { it.ejectedUntil <= now }
            val sampled = inRotation.filter { it.winsW + it.failsW >= EJECT_MIN_SAMPLES }
            val p90s = inRotation.map { it.percentile(0.9) }.filter { it >= 0 }.sorted()
            // p90 of the better half of the group
            val bestHalfP90 = if (p90s.isEmpty()) -1 else p90s[(p90s.size - 1) / 2]
            if (sampled.size >= 2) {
                val rates = sampled.map { rate(it) }.sorted()
                // Upper median: for rates [0.2, 0.6, 0.8, 0.9] it picks 0.8.
                val medRate = rates[rates.size / 2]
                val p50s = inRotation.map { it.percentile(0.5) }.filter { it >= 0 }.sorted()
                val medP50 = if (p50s.isEmpty()) -1 else p50s[p50s.size / 2]
                // Five resolvers give keep = 3, so one is ejected only while more than 3 are in
                // rotation.
                val keep = max(EJECT_MIN_KEEP, (all.size + 1) / 2)
                var worst: Target? = null
                var worstScore = 0.0
                var worstExtreme = false
                for (t in sampled) {
                    val r = rate(t)
                    val p50 = t.percentile(0.5)
                    // With medP50 200 and bestHalfP90 400, a resolver is slow when p50 > 900 ms or
                    // p90 > max(1500, 1600) = 1600 ms.
                    val lowRate = medRate > 0.0 && r < medRate * EJECT_REL_RATE
                    val p90 = t.percentile(0.9)
                    val slowMedian = medP50 > 0 && p50 > max(EJECT_RTT_FLOOR_MS.toDouble(), medP50 * EJECT_RTT_FACTOR)
                    val slowTail = bestHalfP90 > 0 && p90 > max(1500, bestHalfP90 * 4)
                    val slow = slowMedian || slowTail
                    if (!lowRate && !slow) {
                        t.badEvals = 0
                        continue
                    }
                    // Consecutive degraded evaluations; any clean evaluation above sets it back to
                    // 0.
                    t.badEvals++
                    val reason = StringBuilder()
                    if (lowRate) {
                        reason.append("answers ${(r * 100).toInt()}% (group median ${(medRate * 100).toInt()}%)")
                    }
                    if (lowRate && slow) reason.append(", ")
                    if (slowMedian) reason.append("median round trip $p50 ms (group median $medP50 ms)")
                    if (slowTail) {
                        reason.append(
                            (if (slowMedian) ", " else "") +
                                "90% of answers within $p90 ms (best half of the group $bestHalfP90 ms)"
                        )
                    }
                    t.lastReason = reason.toString()
                    // && binds tighter than ||, so this means a rate under a quarter of the
                    // median, or a p50 above max(1500, 6 × median).
                    val extreme = medRate > 0.0 && r < EJECT_EXTREME_RATE * medRate ||
                        medP50 > 0 && p50 > max(1500, medP50 * 6)
                    // Example: median 0.8 and r = 0.3 give a rate gap of 0.625. A slow p50 of 1000
                    // against 200 adds 5, for a score of 5.625.
                    val rateGap = if (medRate > 0.0) (medRate - r) / medRate else 0.0
                    val rttGap = if (slow && medP50 > 0) p50.toDouble() / medP50 else 0.0
                    val score = rateGap + rttGap
                    // A first ejection needs two degraded evaluations in a row; a resolver ejected
                    // before needs only one.
                    val confirm = if (t.ejections > 0) 1 else EJECT_CONFIRM_EVALS
                    if ((extreme || t.badEvals >= confirm) && score > worstScore) {
                        worstExtreme = extreme
                        worstScore = score
                        worst = t
                    }
                }
                // At most one resolver per evaluation. The number passed is the 1-based position
                // used in the log.
                if (worst != null && inRotation.size > keep) {
                    eject(all.indexOf(worst) + 1, worst, now, worstExtreme)
                }
            }
            // forgive: a resolver that behaves again gets the short period back
            for (t in inRotation) {
                val tailOk = if (bestHalfP90 > 0) {
                    val p90 = t.percentile(0.9)
                    p90 >= 0 && p90 <= max(1500, bestHalfP90 * 4)
                } else {
                    true
                }
                // Only resolvers whose period already grew, that were last ejected over 2 minutes
                // ago and have 20 windowed samples qualify.
                if (t.ejectMs > EJECT_MIN_MS && now - t.lastEjectAt > EJECT_FORGIVE_MS &&
                    t.winsW + t.failsW >= EJECT_MIN_SAMPLES
                ) {
                    val r = rate(t)
                    val rates = sampled.map { rate(it) }.sorted()
                    val med = if (rates.isEmpty()) 0.0 else rates[rates.size / 2]
                    // A resolver qualifies when it reaches 80% of the median rate, a rate of at
                    // least 0.5 and a p90 within the tail limit.
                    if (r >= med * 0.8 && rate(t) >= 0.5 && tailOk) {
                        t.ejectMs = EJECT_MIN_MS
                    }
                }
            }
        }
        decayWindows()
    }

    /**
     * Integer halving, so a window of 1 drops to 0 and an idle resolver's window empties in a few
     * evaluations.
     */
    private fun decayWindows() {
        for (t in targets) {
            t.winsW = t.winsW / 2
            t.failsW = t.failsW / 2
        }
    }

    /**
     * Logs the current period, then doubles it for next time: 30 → 60 → 120 → 240 → 300 s cap. The
     * cleared window makes the resolver return with fresh statistics.
     */
    private fun eject(n: Int, t: Target, now: Long, extreme: Boolean) {
        t.ejectedUntil = now + t.ejectMs
        t.lastEjectAt = now
        t.ejections++
        t.badEvals = 0
        ConnectionLog.record(
            "Last Net: resolver #$n ${t.key} taken out of the rotation for ${t.ejectMs / 1000} s" +
                (if (extreme) " (extreme)" else "") + " - ${t.lastReason}"
        )
        t.ejectMs = (t.ejectMs * 2).coerceAtMost(EJECT_MAX_MS)
        t.winsW = 0
        t.failsW = 0
    }

    /**
     * Every 100 queries, compares unanswered with queries to toggle re-sending. It then sets
     * retryMs to 3.5 × group p90, clamped to 800..1500 ms: p90 200 gives 700, raised to 800, and
     * p90 400 gives 1400.
     */
    private fun adaptTiming() {
        val q = queries.count - lossQMark
        val lost = unanswered.count - lossUMark
        if (q >= 100L) {
            lossQMark = queries.count
            lossUMark = unanswered.count
            if (hedgeAllowed) {
                val loss = lost.toDouble() / q
                if (!hedgeOn && loss >= HEDGE_ON_LOSS) {
                    hedgeOn = true
                    ConnectionLog.record(
                        "Last Net: queries are getting lost (${(loss * 100).toInt()}%) - re-sending silent ones is on"
                    )
                } else if (hedgeOn && loss < HEDGE_OFF_LOSS) {
                    hedgeOn = false
                    ConnectionLog.record(
                        "Last Net: loss is low again (${(loss * 100).toInt()}%) - re-sending silent queries is off"
                    )
                }
            }
        }
        val n = groupSamples
        if (n >= 40) {
            val m = min(n, RING)
            val sorted = gRing.copyOf(m)
            sorted.sort()
            val last = m - 1
            val p50 = sorted[last / 2]
            val p90 = sorted[(0.9 * last).toInt()]
            val p99 = sorted[(last * 0.99).toInt()]
            val old = retryMs
            val next = (p90 * 7L / 2L).coerceIn(MIN_WAIT_MS, 1500L)
            retryMs = next
            // Logs only on a change over 25%: from 1000 to 1300 gives 300 × 4 = 1200 > 1000, so it
            // logs.
            if (hedgeAllowed && abs(next - old) * 4 > old) {
                ConnectionLog.record(
                    "Last Net: query timing - wait $answerWaitMs ms, re-send after $next ms when on " +
                        "(round trip p50/p90/p99 $p50/$p90/$p99 ms)"
                )
            }
        }
    }

    /**
     * Builds the memory for the next run on top of prev, so entries for resolvers not in this
     * group survive. Resolvers with under 100 sends and no ejection are left as they were in prev.
     */
    fun memorySnapshot(prev: Map<String, Mem>): Map<String, Mem> {
        val now = System.currentTimeMillis()
        val out = HashMap(prev)
        for (t in targets) {
            if (t.sent < 100L && t.ejections == 0) continue
            var bad = prev[t.key]?.bad ?: 0
            if (t.ejections > 0) {
                // Marks rise by the ejection count, capped at 6; a resolver with 200+ sends and at
                // least 90% genuine answers loses one mark.
                bad = (bad + t.ejections).coerceAtMost(6)
            } else if (t.sent >= 200L && t.okN * 100 / t.sent.coerceAtLeast(1L) >= 90L) {
                bad = (bad - 1).coerceAtLeast(0)
            }
            val ratePct = if (t.sent > 0L) (t.okN * 100 / t.sent).toInt() else 0
            out[t.key] = Mem(bad, t.percentile(0.9).coerceAtLeast(0), ratePct, now)
        }
        return out
    }

    /**
     * Starts resolvers marked in memory out of rotation for 45 s. It skips memories older than 24
     * h or faded below one mark, in the order the two comparators give. It stops once only keep
     * resolvers remain.
     */
    fun applyMemory(mem: Map<String, Mem>) {
        if (!running || !ejectOn || mem.isEmpty()) return
        val all = targets
        val now = System.currentTimeMillis()
        val keep = max(EJECT_MIN_KEEP, (all.size + 1) / 2)
        var left = all.size
        val marked = all.mapNotNull { t ->
            mem[t.key]
                ?.takeIf { effectiveMarks(now, it) >= 1 && now - it.at < MEM_MAX_AGE_MS }
                ?.let { t to it }
        }.sortedWith(ThenByP90Descending(EffectiveMarksDescending(now)))
        for ((t, m) in marked) {
            // return ends the whole method, so no later entry is processed once the floor is
            // reached.
            if (left <= keep) return
            t.ejectedUntil = now + MEM_START_OUT_MS
            t.lastEjectAt = now
            left--
            ConnectionLog.record(
                "Last Net: resolver #${all.indexOf(t) + 1} ${t.key} starts out for 45 s - unreliable on this kind " +
                    "of network before (marks ${effectiveMarks(now, m)}" + (if (m.p90 > 0) ", p90 ${m.p90} ms" else "") + ")"
            )
        }
    }

    /** A memory's marks at [now]: they fade by one every 6 hours. */
    fun effectiveMarks(now: Long, m: Mem): Int = m.bad - ((now - m.at) / 21_600_000L).toInt()

    /**
     * Group p50/p90/p99 from the last 256 round trips, or "-" under 40 samples.
     */
    private fun groupPercentiles(): String {
        val n = min(groupSamples, RING)
        if (n < 40) return "-"
        val sorted = gRing.copyOf(n)
        sorted.sort()
        val last = n - 1
        return "${sorted[last / 2]}/${sorted[(0.9 * last).toInt()]}/${sorted[(last * 0.99).toInt()]}"
    }

    // Per-resolver report: full while the group's state changes, a one-line summary otherwise.
    private fun logResolverReport(now: Long) {
        // In the first minute a report is due every 15 s, then every 10 s.
        val early = now - startedAt < 60_000L
        if (now - lastReportAt < (if (early) REPORT_FIRST_MS else 10_000L)) return
        lastReportAt = now
        val all = targets
        // One letter per resolver: R removed, r resting, a active. A change in this string forces
        // a full report.
        val sig = all.joinToString("") {
            if (it.ejectedUntil > now) "R" else if (it.benchedUntil > now) "r" else "a"
        }
        // After the first minute, an unchanged state gets at most one summary line a minute, with
        // a full report still at least every 2 minutes.
        if (!early && sig == lastSig && now - lastFullAt < 120_000L) {
            if (now - lastSummaryAt >= 60_000L) {
                lastSummaryAt = now
                val rates = all.filter { it.sent > 0L }.map { (it.okN * 100 / it.sent).toInt() }
                val p50s = all.map { it.percentile(0.5) }.filter { it >= 0 }
                val p90s = all.map { it.percentile(0.9) }.filter { it >= 0 }
                ConnectionLog.record(
                    "Last Net: resolvers summary - ${all.count { it.healthy(now) }}/${all.size} active, answers " +
                        "${rates.minOrNull() ?: 0}-${rates.maxOrNull() ?: 0}%, round trip p50 " +
                        "${p50s.minOrNull() ?: 0}-${p50s.maxOrNull() ?: 0} ms, worst p90 ${p90s.maxOrNull() ?: 0} ms"
                )
            }
            return
        }
        lastSig = sig
        lastFullAt = now
        lastSummaryAt = now
        all.forEachIndexed { i, t ->
            if (t.sent != 0L || t.answerN != 0L) {
                val state = when {
                    t.ejectedUntil > now -> "REMOVED ${(t.ejectedUntil - now) / 1000}s"
                    t.benchedUntil > now -> "resting ${(t.benchedUntil - now) / 1000}s"
                    else -> "active"
                }
                val okPct = if (t.sent > 0L) (t.okN * 100 / t.sent).toInt() else 0
                val p50 = t.percentile(0.5)
                val p90 = t.percentile(0.9)
                val roundTrip = if (p50 < 0) "-" else "$p50/$p90"
                val avg = if (t.answerN > 0L) (t.bytesIn / t.answerN).toInt() else 0
                ConnectionLog.record(
                    "Last Net: resolver #${i + 1} ${t.key} $state; sent=${t.sent} ok=${t.okN} ($okPct%) " +
                        "late=${t.lateN}; round trip p50/p90=$roundTrip ms; errors NX=${t.nxdomainCount} " +
                        "SF=${t.servfailCount} RF=${t.refusedCount} fake=${t.forgedCount} other=${t.otherErrCount}; " +
                        "cut-short(TC)=${t.truncatedCount}; answer size avg=${avg}B max=${t.answerMax}B; " +
                        "removed ${t.ejections}x"
                )
            }
        }
    }

    /**
     * Most genuine answers first, then the shorter failure streak, then the lower rtt; an unseen
     * rtt of 0 sorts ahead on ties.
     */
    fun ranked(): List<String> =
        targets
            .sortedWith(compareByDescending<Target> { it.wins }.thenBy { it.fails }.thenBy { it.rtt })
            .map { it.key }

    /**
     * One-line snapshot for the log; rtt "-" means no genuine answer yet.
     */
    fun stats(): String {
        val all = targets
        val now = System.currentTimeMillis()
        val rtts = all.joinToString(",") { if (it.rtt == 0.0) "-" else it.rtt.toInt().toString() }
        return "resolvers=${all.size} mode=${mode.key} spread=$spreadCount " +
            "(${all.count { it.wins > 0 }} gave a real answer, ${all.count { it.benchedUntil > now }} resting, " +
            "${all.count { it.ejectedUntil > now }} removed) queries=${queries.count} answered=${answered.count} " +
            "no-answer=${unanswered.count} retried=${retried.count} wait=${answerWaitMs}ms " +
            "re-send=${if (hedgeOn) "${retryMs}ms" else "off"} hedged=${hedged.count} " +
            "hedge-skipped=${hedgeSkipped.count} extra-answers=${duplicates.count} late=${late.count} " +
            "in-flight=${pending.size} dropped=${dropped.count} send-failed=${sendFail.count} " +
            "sockets-rebuilt=${rebuilt.count} to-core-failed=${toCoreFail.count} rejected: " +
            "NXDOMAIN=${nxdomain.count} SERVFAIL=${servfail.count} REFUSED=${refused.count} " +
            "other=${otherErr.count} fake-NOERROR=${forged.count} rtt-ms=[$rtts] " +
            "rtt-p50/p90/p99=${groupPercentiles()} last-query=${(now - lastQueryAt) / 1000}s ago"
    }

    /**
     * Cancels the old key and closes the old channel before binding a new one to a free local
     * port. Called by start before the reactor runs, and otherwise on the reactor thread through
     * tasks or send.
     */
    private fun openSocket(t: Target, sel: Selector) {
        runCatching { t.sel?.cancel() }
        runCatching { t.chan?.close() }
        val ch = DatagramChannel.open()
        ch.configureBlocking(false)
        runCatching { ch.socket().receiveBufferSize = 256 * 1024 }
        ch.socket().bind(null)
        t.chan = ch
        t.sel = ch.register(sel, SelectionKey.OP_READ, t)
    }

    /**
     * Each pass runs queued tasks, reads ready sockets and then always sweeps. Exceptions back off
     * and are retried, and 30 failures in a row give up with fatal set.
     */
    private fun reactor(sel: Selector, front: DatagramChannel) {
        val buf = ByteBuffer.allocate(MAX_PACKET)
        val backoff = Backoff(100L, 5_000L)
        while (running) {
            try {
                sel.select(TICK_MS)
                while (true) {
                    val task = tasks.poll() ?: break
                    task(sel)
                }
                val keys = sel.selectedKeys().iterator()
                while (keys.hasNext()) {
                    val key = keys.next()
                    keys.remove()
                    // Keys cancelled by openSocket may still show up once and are skipped.
                    if (!key.isValid || !key.isReadable) continue
                    when (val attached = key.attachment()) {
                        FrontTag -> drainFront(front, buf)
                        is Target -> drainResolver(attached, buf)
                    }
                }
                sweep(System.currentTimeMillis())
                backoff.reset()
            } catch (e: ClosedSelectorException) {
                break
            } catch (e: Throwable) {
                if (!running) break
                val wait = backoff.fail()
                // Logs the first three hiccups, then every tenth.
                if (backoff.failures <= 3 || backoff.failures % 10 == 0) {
                    ConnectionLog.record(
                        "Last Net: resolver group hiccup #${backoff.failures}: ${e.javaClass.simpleName}: ${e.message}"
                    )
                }
                if (backoff.failures >= FATAL_HICCUPS) {
                    fatal = "the resolver group's reactor keeps failing (${e.javaClass.simpleName})"
                    ConnectionLog.record("Last Net: resolver group FATAL - $fatal")
                    break
                }
                try {
                    Thread.sleep(wait)
                } catch (ie: InterruptedException) {
                    break
                }
            }
        }
    }

    /**
     * Reads at most 256 datagrams per event so resolver sockets still get served. receive returns
     * null once the socket is empty.
     */
    private fun drainFront(front: DatagramChannel, buf: ByteBuffer) {
        for (i in 0 until BURST) {
            buf.clear()
            val from = front.receive(buf) as? InetSocketAddress ?: break
            buf.flip()
            val n = buf.remaining()
            // Shorter than the 12-byte DNS header: ignored.
            if (n >= 12) {
                val q = ByteArray(n)
                buf.get(q)
                onQuery(q, from)
            }
        }
    }

    /**
     * Accepts only datagrams from the resolver's own address and port. Anything else is read and
     * discarded, so it still uses up the burst.
     */
    private fun drainResolver(t: Target, buf: ByteBuffer) {
        for (i in 0 until BURST) {
            buf.clear()
            // a failed read ends this burst like an empty socket
            val from = try {
                t.chan?.receive(buf)
            } catch (e: Exception) {
                null
            } ?: break
            buf.flip()
            val n = buf.remaining()
            if (n >= 12 && from == t.addr) {
                val a = ByteArray(n)
                buf.get(a)
                onAnswer(t, a)
            }
        }
    }

    /**
     * Registers a query under a fresh ID and sends the first spreadCount copies. It drops the
     * query when 8000 are in flight or no free ID is found.
     */
    private fun onQuery(q: ByteArray, from: InetSocketAddress) {
        val now = System.currentTimeMillis()
        lastQueryAt = now
        if (pending.size >= MAX_INFLIGHT) {
            dropped.inc()
            return
        }
        var id = -1
        // Up to 8 random IDs are tried. If all 8 are in flight, the query is dropped rather than
        // reusing a live ID.
        for (i in 0 until 8) {
            val candidate = idRandom.nextInt(0x10000)
            if (!pending.containsKey(candidate)) {
                id = candidate
                break
            }
        }
        if (id < 0) {
            dropped.inc()
            return
        }
        // Credit accrues per query, even if the query is then not sent.
        hedgeCredit = (hedgeCredit + hedgeRatio).coerceAtMost(HEDGE_CREDIT_CAP)
        // The original ID bytes are saved before the two lines below overwrite them in place.
        val p = Pending(q, from, q[0], q[1], now)
        q[0] = (id shr 8).toByte()
        q[1] = id.toByte()
        queries.inc()
        val chosen = choose(p, spreadCount, now)
        // With no resolver chosen the query is counted but never stored, so the client gets no
        // reply.
        if (chosen.isEmpty()) return
        pending[id] = p
        for (t in chosen) send(p, t, now)
        // When every first send failed, further resolvers are tried one by one up to copyLimit.
        if (!p.outstanding()) retryMore(p, now)
    }

    // Outside round robin, mostly prefer the healthy resolvers that are not much slower than the best.
    private fun firstChoice(all: List<Target>, now: Long): List<Target> {
        if (mode != DnsProTuning.ResolverMode.ROUNDROBIN && (probeTick++ and 0x1f) != 0) {
            val healthy = all.filter { it.healthy(now) }
            if (healthy.size >= 3) {
                val best = healthy.filter { it.rtt > 0.0 }.minOfOrNull { it.rtt }
                if (best != null) {
                    val limit = max(SLOW_FLOOR_MS, best * SLOW_FACTOR)
                    val fast = healthy.filter { it.rtt == 0.0 || it.rtt <= limit }
                    if (fast.size >= 2) return fast
                }
            }
        }
        return all
    }

    // First pass takes healthy resolvers, second pass fills up with unhealthy ones
    // (skipping dead ones once any resolver has ever answered).
    private fun choose(p: Pending, k: Int, now: Long): List<Target> {
        val all = targets
        if (all.isEmpty() || k <= 0) return emptyList()
        val pool = if (p.copies.isEmpty()) firstChoice(all, now) else all
        val start = (rr and 0x7fffffff) % pool.size
        val picked = ArrayList<Target>(k)
        val anyAnswered = all.any { it.wins > 0 }
        for (pass in 0 until 2) {
            for (i in 0 until pool.size) {
                if (picked.size >= k) break
                val t = pool[(start + i) % pool.size]
                if (p.copies.any { it.target === t }) continue
                if (picked.any { it === t }) continue
                val healthy = t.healthy(now)
                // Pass 0 takes only healthy resolvers. Pass 1 takes unhealthy ones, except dead
                // ones once any resolver in the group has answered.
                if ((pass != 1 || healthy || !anyAnswered || !t.isDead()) && (pass == 0) == healthy) {
                    picked.add(t)
                }
            }
        }
        // The cursor moves by the number picked, or 1 if none, so consecutive queries start at
        // different resolvers.
        rr = (rr + picked.size.coerceAtLeast(1)) and 0x7fffffff
        return picked
    }

    /**
     * The copy is recorded before sending, so a failed send still counts toward copyLimit and is
     * marked replied. On a fatal error the socket is rebuilt once and the send retried.
     */
    private fun send(p: Pending, t: Target, now: Long) {
        val copy = Copy(t, now)
        p.copies.add(copy)
        p.lastSendAt = now
        var ok = trySend(t, p.query)
        if (!ok && sendFatal) {
            val sel = selector
            if (sel != null) {
                runCatching {
                    openSocket(t, sel)
                    rebuilt.inc()
                }
            }
            ok = trySend(t, p.query)
        }
        if (ok) {
            sendFailStreak = 0
            t.sent++
        } else {
            copy.replied = true
            sendFail.inc()
            t.bad(now)
            // 60 failures in a row across all resolvers set fatal once.
            if (++sendFailStreak >= FATAL_SEND_FAILS && fatal == null) {
                fatal = "no resolver socket can send ($sendFailStreak sends in a row failed)"
                ConnectionLog.record("Last Net: resolver group FATAL - $fatal")
            }
        }
    }

    /**
     * sendFatal tells send() whether the failure means the socket must be rebuilt. A missing
     * channel counts as fatal; sending 0 bytes does not.
     */
    private fun trySend(t: Target, q: ByteArray): Boolean {
        sendFatal = false
        val ch = t.chan
        if (ch == null) {
            sendFatal = true
            return false
        }
        return try {
            ch.send(ByteBuffer.wrap(q), t.addr) > 0
        } catch (e: Exception) {
            sendFatal = NetErrors.classify(e) == NetError.FATAL
            false
        }
    }

    /**
     * Adds copies one at a time only while none is outstanding, until copyLimit or until choose
     * finds no resolver left.
     */
    private fun retryMore(p: Pending, now: Long): Boolean {
        var sentAny = false
        while (!p.outstanding() && p.copies.size < copyLimit) {
            val t = choose(p, 1, now).firstOrNull() ?: break
            send(p, t, now)
            sentAny = true
        }
        return sentAny
    }

    private fun onAnswer(t: Target, a: ByteArray) {
        if (simMode != 0 && simIntercept(t, a, System.currentTimeMillis())) return
        handleAnswer(t, a)
    }

    /**
     * Mode 3: after the first 60 s, answers are dropped for 25 s of every 90 s. At 70 s the offset
     * is 10 < 25, so they drop; at 100 s it is 40, so they pass.
     */
    private fun simIntercept(t: Target, a: ByteArray, now: Long): Boolean {
        val elapsed = now - simStartedAt
        if (simMode == 3 || simMode == 4) {
            val period = if (simMode == 4) 120_000L else 90_000L
            val outage = if (simMode == 4) 20_000L else 25_000L
            if (elapsed >= 60_000L && (elapsed - 60_000L) % period < outage) return true
        }
        val dropRate = when (simMode) {
            1 -> 0.2
            4 -> 0.1
            else -> 0.0
        }
        if (dropRate > 0.0 && Random.nextDouble() < dropRate) return true
        // Only resolvers at even list positions are delayed. Delayed answers later reach
        // handleAnswer from sweep without going through this check again.
        if ((simMode == 2 || simMode == 4) && targets.indexOf(t) % 2 == 0 && Random.nextDouble() < 0.3) {
            simQueue.add(Due(now + 2_200L, t, a))
            return true
        }
        return false
    }

    private fun handleAnswer(t: Target, a: ByteArray) {
        // The QR bit must mark a response, or the packet is ignored without any statistics.
        if ((a[2].toInt() and 0x80) == 0) return
        t.bytesIn += a.size
        t.answerN++
        if (a.size > t.answerMax) t.answerMax = a.size
        // The TC flag is counted only; the answer is handled as usual.
        if ((a[2].toInt() and 2) != 0) t.truncatedCount++
        val p = pending[u16(a, 0)]
        // No pending entry: the query already expired, or the ID was never issued.
        if (p == null) {
            late.inc()
            t.lateN++
            return
        }
        // Matches the first unreplied copy sent to this resolver, so a repeated answer from the
        // same resolver is ignored.
        val copy = p.copies.firstOrNull { it.target === t && !it.replied } ?: return
        copy.replied = true
        val now = System.currentTimeMillis()
        // RCODE is the low 4 bits of header byte 3.
        val rcode = a[3].toInt() and 0xf
        if (rcode == 0 && looksGenuine(p.query, a)) {
            t.good(now - copy.at)
            // Every genuine answer feeds the group ring, including duplicates after delivery.
            gRing[groupSamples++ % RING] = (now - copy.at).toInt().coerceIn(0, 60_000)
            sendFailStreak = 0
            if (p.delivered) {
                duplicates.inc()
                return
            }
            // An empty answer is held back for a moment while other copies may still bring records.
            if (u16(a, 6) <= 0 && p.copies.any { !it.replied } && now - p.at < 600L) {
                if (p.held == null) {
                    p.held = a
                    p.heldAt = now
                }
                return
            }
            p.held = null
            answered.inc()
            p.delivered = true
            // Restores the client's ID before the reply leaves through the front socket.
            a[0] = p.idHi
            a[1] = p.idLo
            deliver(a, p.from)
            return
        }
        when (rcode) {
            0 -> {
                forged.inc()
                t.forgedCount++
            }
            2 -> {
                servfail.inc()
                t.servfailCount++
            }
            3 -> {
                nxdomain.inc()
                t.nxdomainCount++
            }
            5 -> {
                refused.inc()
                t.refusedCount++
            }
            else -> {
                otherErr.inc()
                t.otherErrCount++
            }
        }
        t.bad(now)
        // A rejected answer before delivery may trigger another copy, and retried counts when one
        // was sent.
        if (!p.delivered && retryMore(p, now)) retried.inc()
    }

    /**
     * Any failure to send to the client only increments toCoreFail.
     */
    private fun deliver(a: ByteArray, to: InetSocketAddress) {
        try {
            val ch = frontCh
            if (ch != null && ch.send(ByteBuffer.wrap(a), to) > 0) return
        } catch (e: Exception) {
            // counted as a failed hand-over below
        }
        toCoreFail.inc()
    }

    /**
     * Runs once per loop. It first releases due simulated answers, then runs the guard and
     * evaluation, then walks every pending query and finally logs.
     */
    private fun sweep(now: Long) {
        while (true) {
            val due = simQueue.peek()
            // All delays are the same 2.2 s, so the queue is already in due order and stopping at
            // the first not-yet-due entry is enough.
            if (due == null || due.at > now) break
            simQueue.poll()
            handleAnswer(due.target, due.answer)
        }
        smartGuard(now)
        evaluateResolvers(now)
        val entries = pending.entries.iterator()
        while (entries.hasNext()) {
            val p = entries.next().value
            val held = p.held
            if (held != null && !p.delivered && now - p.heldAt >= HOLD_MS) {
                p.held = null
                p.delivered = true
                answered.inc()
                held[0] = p.idHi
                held[1] = p.idLo
                deliver(held, p.from)
            }
            // An expired query is removed even if it was delivered. Only undelivered ones charge
            // their silent, not yet charged copies and count as unanswered.
            if (now - p.at > answerWaitMs) {
                entries.remove()
                if (!p.delivered) {
                    for (c in p.copies) {
                        if (!c.replied && !c.charged) c.target.bad(now)
                    }
                    unanswered.inc()
                }
                continue
            }
            // Example with retryMs 1100 and a 2500 ms wait: silent at 1100 ms, the copies are
            // charged and one re-send goes out if credit allows. The timer restarts, so a second
            // re-send can come at 2200 ms.
            if (!p.delivered && now - p.lastSendAt >= retryMs) {
                for (c in p.copies) {
                    if (!c.replied && !c.charged) {
                        c.charged = true
                        c.target.bad(now)
                    }
                }
                // Each path below resets lastSendAt, so a skipped re-send waits a full retryMs
                // before the next check.
                if (hedgeOn && p.copies.size < copyLimit) {
                    if (hedgeCredit >= 1.0) {
                        val t = choose(p, 1, now).firstOrNull()
                        if (t != null) {
                            hedgeCredit -= 1.0
                            send(p, t, now)
                            hedged.inc()
                        } else {
                            p.lastSendAt = now
                        }
                    } else {
                        hedgeSkipped.inc()
                        p.lastSendAt = now
                    }
                } else {
                    p.lastSendAt = now
                }
            }
        }
        logStats(now)
    }

    /**
     * Stats go out every 10 s in the first minute, then every 60 s, and only if the query count
     * moved.
     */
    private fun logStats(now: Long) {
        logResolverReport(now)
        val every = if (now - startedAt < 60_000L) 10_000L else 60_000L
        if (now - lastLogAt >= every) {
            lastLogAt = now
            val n = queries.count
            if (n != lastLoggedQueries) {
                lastLoggedQueries = n
                ConnectionLog.record("Last Net: resolvers - ${stats()}")
            }
        }
        val silent = now - lastQueryAt
        // Warns at most every 20 s while no query has come in for over 20 s.
        if (silent > SILENT_WARN_MS && now - lastSilentWarnAt > SILENT_WARN_MS) {
            lastSilentWarnAt = now
            ConnectionLog.record("Last Net: the core has sent no query for ${silent / 1000} s - ${stats()}")
        }
    }

    // Returns the offset right after a DNS name, or -1 if it runs past the end.
    private fun skipName(b: ByteArray, start: Int): Int {
        var i = start
        while (i < b.size) {
            val len = b[i].toInt() and 0xff
            if (len == 0) return i + 1
            if ((len and 0xc0) == 0xc0) return if (i + 2 <= b.size) i + 2 else -1
            i += len + 1
        }
        return -1
    }

    /**
     * Big-endian 16-bit read; the caller must keep i + 1 inside the array.
     */
    private fun u16(b: ByteArray, i: Int): Int = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    // A NOERROR answer is genuine when it echoes the question and carries a record of the
    // asked type (or CNAME/SOA). Packets that can't be parsed are given the benefit of the doubt.
    private fun looksGenuine(q: ByteArray, a: ByteArray): Boolean {
        try {
            val qEnd = skipName(q, 12)
            if (qEnd < 0) return true
            var pos = qEnd + 4
            if (pos > q.size) return true
            if (a.size < pos) return false
            for (i in 12 until pos) {
                if (lower(q[i]) != lower(a[i])) return false
            }
            val qType = u16(q, qEnd)
            val records = u16(a, 6) + u16(a, 8)
            var matched = records == 0
            var r = 0
            while (!matched && r < records) {
                val nameEnd = skipName(a, pos)
                if (nameEnd < 0) return true
                val rdata = nameEnd + 10
                if (rdata > a.size) return true
                val type = u16(a, nameEnd)
                if (type == qType || type == 5 || type == 6) matched = true
                pos = rdata + u16(a, nameEnd + 8)
                if (pos > a.size) return true
                r++
            }
            return matched
        } catch (e: Exception) {
            // malformed packet: treated as genuine
        }
        return true
    }

    /**
     * Folds ASCII A–Z to lower case; other bytes are compared as they are.
     */
    private fun lower(b: Byte): Int {
        val v = b.toInt() and 0xff
        return if (v in 65..90) v + 32 else v
    }
}
