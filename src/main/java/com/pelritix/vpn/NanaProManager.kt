package com.pelritix.vpn

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Managed mode: races the node pool through short-lived probe engines, carries
 * traffic through the winner over the real tunnel, and rotates when it stops
 * carrying.
 */
object NanaProManager {

    const val SOCKS_PORT = 1828

    private const val TAG = "NanaProManager"

    private const val PROBE_BASE_PORT = 21500
    private const val ANYTLS_PROBE_BASE_PORT = 21600
    private const val PROBE_TIMEOUT_MS = 5000

    /** The whole connect must finish within this. */
    private const val CONNECT_BUDGET_MS = 40_000L

    /** Live winners we will try to bring up: the best, then one fallback per
     *  miss. */
    private const val MAX_LIVE_ATTEMPTS = 4

    /** Race slices run for the first live attempt, and for each later one.
     *  Every slice takes whatever has not been tried yet. */
    private const val MAX_RACE_SLICES = 3
    private const val RETRY_RACE_SLICES = 2

    /** Most nodes raced at once. */
    private const val RACE_WIDTH = 12

    /** How long a race waits for its first answer. */
    private const val RACE_BUDGET_MS = 12_000L

    /** After the first answer, how long the race waits for more finalists. */
    private const val WINNER_GRACE_MS = 500L

    /** How many race finalists get the full delay-plus-speed judgment. */
    private const val MAX_FINALISTS = 4
    private const val VET_PROBE_TIMEOUT_MS = 3000
    private const val VET_ROUNDS = 1
    private const val VET_BURST = 3
    private const val VET_BUDGET_MS = 7_000L
    /**
     * Fits two samples of VET_SPEED_TIMEOUT_MS each, one for each of VET_SPEED_TOP.
     */
    private const val VET_SPEED_BUDGET_MS = 5_000L
    private const val VET_SPEED_TIMEOUT_MS = 2500
    /** How many of the vetted leaders get a throughput sample. */
    private const val VET_SPEED_TOP = 2
    /** After this many consecutive speed-sample failures we stop sampling for a
     *  while. */
    private const val SPEED_FAIL_LIMIT = 2
    /**
     * Thirty minutes, that is 1,800,000 ms.
     */
    private const val SPEED_SKIP_MS = 30 * 60_000L
    /**
     * Held on the object, so the streak and the hold carry over from one connect to the next.
     */
    @Volatile private var speedFailStreak = 0
    @Volatile private var speedSkipUntilMs = 0L

    /** Live soak an xray winner has to pass before the connect counts. */
    private const val SOAK_SAMPLES = 3
    /**
     * At least 2 of the 3 soak samples must pass.
     */
    private const val SOAK_REQUIRED = 2
    private const val SOAK_TIMEOUT_MS = 4500
    private const val SOAK_STAGGER_MS = 150L

    private enum class Engine { XRAY, ANYTLS }

    private val running = AtomicBoolean(false)
    @Volatile private var process: Process? = null

    @Volatile private var logThread: Thread? = null
    @Volatile private var stopRequestedDuringStart = false
    @Volatile private var liveEngine: Engine? = null

    /** Last error xray printed, kept for the soak failure log. */
    @Volatile private var lastXrayError: String = ""

    @Volatile
    var listenPort: Int = SOCKS_PORT
        private set

    /** The node carrying our traffic right now. */
    @Volatile
    var activeNode: ShardNode? = null
        private set

    /**
     * SOCKS port the LIVE engine actually serves: AnyTLS reports its own port
     * (falling back to [SOCKS_PORT] while it has none), xray serves [listenPort].
     */
    val liveSocksPort: Int
        get() = when (liveEngine) {
            // Zero means AnyTlsManager has no port yet.
            Engine.ANYTLS -> AnyTlsManager.listenPort.takeIf { it != 0 } ?: SOCKS_PORT
            else -> listenPort
        }

    @Volatile
    var lastError: String = ""
        private set

    fun isRunning(): Boolean = when (liveEngine) {
        Engine.ANYTLS -> AnyTlsManager.isRunning()
        else -> running.get() && process?.isAlive == true
    }

    private fun binary(context: Context): File =
        File(context.applicationInfo.nativeLibraryDir, "libxray.so")

    // --- process plumbing ---

    private fun launch(context: Context, configFile: File, tag: String): Boolean {
        val bin = binary(context)
        if (!bin.exists()) {
            lastError = "xray binary missing"
            ConnectionLog.record("NanaProManager binary missing at ${bin.absolutePath}")
            return false
        }
        val pb = ProcessBuilder(bin.absolutePath, "run", "-c", configFile.absolutePath)
        pb.directory(configFile.parentFile)
        pb.redirectErrorStream(true)
        pb.environment()["HOME"] = context.filesDir.absolutePath
        pb.environment()["XRAY_LOCATION_ASSET"] = configFile.parent

        val proc = try {
            pb.start()
        } catch (e: Exception) {
            lastError = "could not start xray: ${e.message}"
            ConnectionLog.record("NanaProManager exec failed: ${e.message}")
            return false
        }
        process = proc

        // Drain continuously and keep it. A child whose pipe fills blocks on
        // write, which freezes the tunnel mid-session with no error anywhere.
        val t = Thread({
            try {
                // Ends at end of stream when the child exits; a read error on the closed stream is
                // swallowed below.
                BufferedReader(InputStreamReader(proc.inputStream)).forEachLine { line ->
                    if (line.isNotBlank() && !isNoise(line)) {
                        ConnectionLog.record("$tag $line")
                    }
                    if (line.contains("[Error]")) {
                        // Empty when the line has no " > " separator; capped at 120 characters.
                        lastXrayError = line.substringAfterLast(" > ", "").take(120)
                    }
                }
            } catch (e: Exception) {
            }
        }, "nanapro-log").apply { isDaemon = true; start() }
        logThread = t
        return true
    }

    /** Strip the lines xray emits on every warm start which read like failures. */
    private fun isNoise(line: String): Boolean =
        line.contains("is deprecated, not recommended") ||
            line.contains("deprecated, will be removed soon") ||
            line.contains("[in >> proxy]") ||
            line.contains("A unified platform for anti-censorship") ||
            line.contains("infra/conf/serial: Reading config")

    private fun killProcess() {
        running.set(false)
        activeNode = null
        process?.let { p ->
            try {
                p.destroy()
                // Allows three seconds for a clean exit before forcing it.
                if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly()
            } catch (e: Exception) {
            }
        }
        process = null
        logThread = null
    }

    /**
     * Non-blocking: the child is destroyed here and only waited on from a
     * background thread.
     */
    fun stop() {
        // stop() is not @Synchronized, so it can run while start or rotate holds the lock. This
        // flag is how the loops in those calls notice it.
        stopRequestedDuringStart = true
        AnyTlsManager.stop()
        liveEngine = null
        val p = process
        p?.let {
            try {
                it.destroy()
            } catch (e: Exception) {
            }
        }
        Thread({
            try {
                p?.let { if (it.isAlive && !it.waitFor(3, TimeUnit.SECONDS)) it.destroyForcibly() }
            } catch (e: Exception) {
            }
            // A start that launched a newer child in the meantime keeps its state. Only the
            // process this call destroyed is cleared.
            if (process === p) {
                process = null
                logThread = null
                running.set(false)
                activeNode = null
            }
        }, "nanapro-stop").start()
    }

    // --- port checks ---

    private fun portAccepts(port: Int, timeoutMs: Int): Boolean = try {
        // Always dials loopback, which also reaches a listener bound to 0.0.0.0.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), timeoutMs) }
        true
    } catch (e: Exception) {
        false
    }

    // --- geo assets ---

    /** Unpack bundled geo assets into [dir]; true when both are present. */
    private fun unpackGeoAssets(context: Context, dir: File): Boolean {
        val site = File(dir, "geosite.dat")
        val ip = File(dir, "geoip.dat")
        val marker = File(dir, "geo-version")

        // Re-extract when the app version changes.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        }.getOrDefault("0")
        val unpacked = runCatching { marker.readText().trim() }.getOrDefault("")

        // Skips extraction when the marker matches this version and both files are non-empty.
        if (unpacked == version && site.length() > 0L && ip.length() > 0L) return true

        for ((asset, dest) in listOf("geosite.dat" to site, "geoip.dat" to ip)) {
            runCatching {
                context.assets.open(asset).use { input ->
                    FileOutputStream(dest).use { output -> input.copyTo(output) }
                }
            }.onFailure {
                ConnectionLog.record("NanaProManager could not unpack $asset: ${it.message}")
                // Returns from unpackGeoAssets itself. The marker is left unwritten, so the next
                // call extracts again.
                return false
            }
        }
        // Written only after both copies succeeded.
        runCatching { marker.writeText(version) }
        return site.length() > 0L && ip.length() > 0L
    }

    // --- start / stop ---

    @Synchronized
    fun start(context: Context, verboseLog: Boolean = false, port: Int = SOCKS_PORT): Boolean =
        startLocked(context, verboseLog, port, clearStopLatch = true)

    private fun startLocked(
        context: Context,
        verboseLog: Boolean,
        port: Int,
        clearStopLatch: Boolean,
    ): Boolean {
        // rotate passes false here, so a stop() that lands while rotate holds the lock is not
        // wiped out before startLocked checks it.
        if (clearStopLatch) stopRequestedDuringStart = false
        lastError = ""
        listenPort = port

        val pool = NanaProSubscription.nodesFetchingIfEmpty(context)
            .let { NanaProEdges.expand(context, it) }
        if (pool.isEmpty()) {
            lastError = "no nodes available"
            ConnectionLog.record("NanaProManager pool empty — no Nana Pro access, not signed in, or the list could not be downloaded")
            return false
        }

        NanaProHealth.prune(context, pool)
        val candidates = diversify(NanaProHealth.rank(context, pool))

        // Bind to every interface when LAN sharing is on.
        val listenHost = if (CoreConfig.lanSharingEnabled(context)) "0.0.0.0" else "127.0.0.1"
        val logLevel = if (verboseLog) "info" else "warning"

        // One deadline for the whole connect.
        val attemptStart = System.currentTimeMillis()
        val deadline = attemptStart + CONNECT_BUDGET_MS
        // Checked only between attempts and slices; a race or soak already under way is not cut
        // short, so a connect can run past CONNECT_BUDGET_MS.
        val overBudget = { System.currentTimeMillis() > deadline }

        val tunnelAttempted = HashSet<String>()
        val raceFailed = HashSet<String>()
        val raced = HashSet<String>()
        /** Vetted runners-up of the last race, tried before paying for another
         *  race. */
        val vetted = ArrayDeque<ShardNode>()
        var widenedPool = false

        for (attempt in 0 until MAX_LIVE_ATTEMPTS) {
            if (stopRequestedDuringStart) {
                lastError = "connect cancelled"
                return false
            }
            if (overBudget()) {
                lastError = "connect timed out"
                ConnectionLog.record("NanaProManager connect budget (${CONNECT_BUDGET_MS / 1000}s) spent")
                return false
            }
            // Take a node we have already vetted before paying for another race.
            val winner = vetted.removeFirstOrNull()?.also {
                ConnectionLog.record("NanaProManager next vetted candidate ${LogRedactor.nodeTag(it.key)}")
            } ?: run {
                // Race slices of nodes not tried yet until one yields a winner.
                val slices = if (attempt == 0) MAX_RACE_SLICES else RETRY_RACE_SLICES
                var found: ShardNode? = null
                for (slice in 0 until slices) {
                    if (stopRequestedDuringStart) {
                        lastError = "connect cancelled"
                        ConnectionLog.record("NanaProManager connect cancelled between race slices")
                        return false
                    }
                    if (overBudget()) break
                    val batch = candidates.filter {
                        it.key !in tunnelAttempted && it.key !in raceFailed && it.key !in raced
                    }.take(RACE_WIDTH).let { sliced ->
                        // Once every untried node has been raced, race the raced
                        // ones again, but only once per connect.
                        if (sliced.isEmpty() && !widenedPool) {
                            widenedPool = true
                            raced.clear()
                            candidates.filter { it.key !in tunnelAttempted && it.key !in raceFailed }
                                .take(RACE_WIDTH)
                        } else sliced
                    }
                    if (batch.isEmpty()) break
                    // Marked before racing, so a node is not picked again by the next slice
                    // whatever its result.
                    for (node in batch) raced.add(node.key)
                    val result = race(context, batch)
                    raceFailed.addAll(result.failed)
                    if (result.winners.isNotEmpty()) {
                        found = result.winners.first()
                        // Runners-up accumulate across races and are consumed at the top of later
                        // attempts before any new race.
                        result.winners.drop(1).forEach { vetted.addLast(it) }
                        break
                    }
                }
                found
            }
                ?: run {
                    // Keeps a more specific error left by race, such as "probe listener never came
                    // up".
                    if (lastError.isBlank()) lastError = "no node answered"
                    return false
                }

            if (stopRequestedDuringStart) { lastError = "connect cancelled"; return false }

            if (bringUpLive(context, winner, listenHost, port, logLevel, verboseLog)) {
                // AnyTLS winners count as soon as the engine starts, without a soak.
                if (winner.protocol == "anytls") {
                    NanaProHealth.recordLiveSuccess(context, winner)
                } else {
                    // Cleared so the soak log reports only an error from this tunnel.
                    lastXrayError = ""
                    // An xray tunnel has to carry real traffic before it counts.
                    if (!NanaProScorer.soak(port, SOAK_SAMPLES, SOAK_REQUIRED, SOAK_TIMEOUT_MS, SOAK_STAGGER_MS)) {
                        if (stopRequestedDuringStart) {
                            lastError = "connect cancelled"
                            ConnectionLog.record("NanaProManager connect cancelled during soak")
                            return false
                        }
                        val detail = if (lastXrayError.isNotBlank()) " ($lastXrayError)" else ""
                        ConnectionLog.record(
                            "NanaProManager ${LogRedactor.nodeTag(winner.key)} won the race but failed the live soak$detail — trying another"
                        )
                        NanaProHealth.recordLiveFailure(context, winner)
                        tunnelAttempted.add(winner.key)
                        // Also clears the activeNode that bringUpLive set for this winner.
                        killProcess()
                        liveEngine = null
                        lastError = "tunnel did not carry traffic"
                        continue
                    }
                    NanaProHealth.recordLiveSuccess(context, winner)
                    ConnectionLog.record("NanaProManager live soak passed via ${LogRedactor.nodeTag(winner.key)}")
                }
                return true
            }

            if (stopRequestedDuringStart) { lastError = "connect cancelled"; return false }
            // A missing binary or a failed exec is not a property of one node,
            // so trying another node cannot help.
            if (lastError.startsWith("xray binary missing") ||
                lastError.startsWith("could not start xray")) return false
            NanaProHealth.recordLiveFailure(context, winner)
            tunnelAttempted.add(winner.key)
            // Also reset here because bringUpLive set XRAY before the launch failed.
            liveEngine = null
        }
        return false
    }

    /**
     * Carry traffic through [winner]. AnyTLS runs in its own engine; anything
     * else runs in xray, trying Smart Split first and the plain node tunnel
     * after it.
     */
    private fun bringUpLive(
        context: Context,
        winner: ShardNode,
        listenHost: String,
        port: Int,
        logLevel: String,
        verboseLog: Boolean,
    ): Boolean {
        if (winner.protocol == "anytls") {
            if (AnyTlsManager.launchLive(context, winner, listenHost, port, verboseLog)) {
                liveEngine = Engine.ANYTLS
                activeNode = winner
                logLanSharing(context, listenHost, port)
                return true
            }
            lastError = AnyTlsManager.lastError.ifBlank { "anytls tunnel failed to start" }
            return false
        }
        // Set before launching, so isRunning and liveSocksPort read the xray child while it comes
        // up.
        liveEngine = Engine.XRAY
        if (startSmartSplit(context, winner, listenHost, port, logLevel)) return true
        val tunnel = NanaProConfigs.tunnelConfig(context, winner, listenHost, port, logLevel)
        val tunnelFile = NanaProConfigs.writeConfig(context, "tunnel.json", tunnel)

        if (stopRequestedDuringStart) {
            lastError = "connect cancelled"
            ConnectionLog.record("NanaProManager connect cancelled before tunnel launch")
            return false
        }
        if (!launch(context, tunnelFile, TAG)) return false

        if (awaitListener(port)) {
            running.set(true)
            activeNode = winner
            ConnectionLog.record("NanaProManager up on $port via ${LogRedactor.nodeTag(winner.key)}")
            logLanSharing(context, listenHost, port)
            return true
        }
        lastError = "tunnel listener never came up"
        ConnectionLog.record("NanaProManager tunnel port $port never opened")
        killProcess()
        return false
    }

    // --- Smart Split ---

    /**
     * Try to bring the tunnel up with a Smart Split fragment profile.
     *
     * Returns false, leaving the node-only path to take over, when Smart Split
     * is off, was measured ineffective here, lacks its geo assets, or no
     * profile works.
     */
    private fun startSmartSplit(
        context: Context,
        winner: ShardNode,
        listenHost: String,
        port: Int,
        logLevel: String,
    ): Boolean {
        if (!SmartSplit.enabled(context)) return false
        if (SmartSplit.measuredUnavailable(context)) {
            // An earlier measurement found it not effective on this network.
            ConnectionLog.record("NanaProManager Smart Split not effective on this network; node-only")
            return false
        }
        val dir = File(context.filesDir, "nanapro").apply { mkdirs() }
        if (!unpackGeoAssets(context, dir)) {
            ConnectionLog.record("NanaProManager Smart Split skipped: geo assets unavailable")
            return false
        }
        // A remembered profile is tried alone; without one, every subscribed
        // profile is tried in order.
        val remembered = SmartSplit.cachedProfile(context)
        // A remembered profile that fails falls through to recordNoProfile below, the same as an
        // exhausted ladder.
        val ladder = if (remembered != null) {
            listOf(remembered)
        } else {
            SmartSplitSub.profiles(context)
        }
        if (ladder.isEmpty()) {
            ConnectionLog.record("NanaProManager Smart Split: no fragment profiles available; node-only")
            return false
        }
        for (profile in ladder) {
            if (stopRequestedDuringStart) {
                ConnectionLog.record("NanaProManager connect cancelled during Smart Split")
                return false
            }
            ConnectionLog.record("NanaProManager Smart Split: tuning, ${profile.attempt}")
            val config = NanaProConfigs.tunnelConfig(
                context, winner, listenHost, port, logLevel, profile,
            )
            // Each profile overwrites the same tunnel.json before its launch.
            val file = NanaProConfigs.writeConfig(context, "tunnel.json", config)
            if (!launch(context, file, TAG)) continue
            // Kills a child whose listener never bound before the next profile launches.
            if (!awaitListener(port)) { killProcess(); continue }
            // Only a fresh profile has to prove it carries a blocked site; a
            // remembered one already did.
            if (remembered == null &&
                !SmartSplit.probeThroughSocks(port, profile.probeBudgetMs)
            ) {
                ConnectionLog.record("NanaProManager Smart Split: ${profile.attempt} did not carry a blocked site")
                killProcess()
                continue
            }
            // Only a fresh profile that carried a blocked site is stored.
            if (remembered == null) SmartSplit.remember(context, profile)
            running.set(true)
            activeNode = winner
            ConnectionLog.record(
                "NanaProManager up on $port via ${LogRedactor.nodeTag(winner.key)} · Smart Split active",
            )
            logLanSharing(context, listenHost, port)
            return true
        }
        // Every profile missed; record that for this network.
        SmartSplit.recordNoProfile(context)
        ConnectionLog.record("NanaProManager Smart Split unavailable here; using node for everything")
        return false
    }

    /** Wait for the tunnel's SOCKS listener, giving up early if xray exits. */
    private fun awaitListener(port: Int): Boolean {
        // Up to six seconds, in 400 ms connects with a 120 ms pause between them.
        val deadline = System.currentTimeMillis() + 6000
        while (System.currentTimeMillis() < deadline) {
            if (portAccepts(port, 400)) return true
            // If the child already died there is nothing to wait for.
            val alive = process?.isAlive ?: return false
            if (!alive) return false
            Thread.sleep(120)
        }
        return false
    }

    /** Note in the log when the tunnel is reachable from the local network. */
    private fun logLanSharing(context: Context, listenHost: String, port: Int) {
        if (listenHost != "127.0.0.1") {
            ConnectionLog.record(
                "NanaProManager LAN sharing on: SOCKS $port and HTTP 8080 are reachable from the local network",
            )
        }
    }

    // --- candidate ordering ---

    /**
     * Interleave nodes that share protocol, credential, host, path and port,
     * so a race batch is not filled by variants of a single endpoint. Order
     * within each group, and between groups, follows [ranked].
     */
    private fun diversify(ranked: List<ShardNode>): List<ShardNode> {
        // Nodes with equal values for all five fields fall into one bucket.
        fun transport(n: ShardNode) = "${n.protocol}|${n.credential}|${n.host}|${n.path}|${n.port}"
        // groupBy keeps buckets in order of first appearance, so the group order follows the
        // ranking.
        val buckets = ranked.groupBy(::transport)
        val out = ArrayList<ShardNode>(ranked.size)
        var depth = 0
        // One node from each bucket per pass. For example, buckets [a1, a2, a3] and [b1] give a1,
        // b1, a2, a3.
        while (out.size < ranked.size) {
            var added = false
            for (bucket in buckets.values) {
                val node = bucket.getOrNull(depth)
                if (node != null) { out.add(node); added = true }
            }
            // Stops once no bucket has a node at this depth.
            if (!added) break
            depth++
        }
        return out
    }

    /**
     * Retire the active node and connect through the next one on the same
     * port.
     */
    @Synchronized
    fun rotate(context: Context, verboseLog: Boolean = false): Boolean {
        if (stopRequestedDuringStart) { lastError = "connect cancelled"; return false }
        val retiring = activeNode
        val port = listenPort
        // The retiring node is scored as a live failure before start picks again.
        retiring?.let { NanaProHealth.recordLiveFailure(context, it) }
        ConnectionLog.record("NanaProManager rotating away from ${retiring?.let { LogRedactor.nodeTag(it.key) } ?: "unknown"}")
        // Drop whichever engine is carrying traffic before running start again,
        // which picks its engine from the next winner.
        if (liveEngine == Engine.ANYTLS) AnyTlsManager.stop(wait = true)
        killProcess()
        liveEngine = null
        // Checked again because killProcess can take up to three seconds.
        if (stopRequestedDuringStart) { lastError = "connect cancelled"; return false }
        return startLocked(context, verboseLog, port, clearStopLatch = false)
    }

    /** Confirm the tunnel still carries a real request. */
    fun isHealthy(): Boolean = when (liveEngine) {
        Engine.ANYTLS -> AnyTlsManager.isRunning() &&
                NanaProProbe.check(AnyTlsManager.listenPort, PROBE_TIMEOUT_MS)
        else -> isRunning() && NanaProProbe.check(listenPort, PROBE_TIMEOUT_MS)
    }

    /**
     * Outcome of one race: [winners] best first, and [failed], the keys of the
     * nodes whose probe failed.
     */
    private class RaceResult(val winners: List<ShardNode>, val failed: Set<String>)

    /**
     * Probe a batch at once and return every node that answered, best first,
     * together with the keys of those that failed.
     *
     * Each node gets its own port, so one failing says nothing about the rest.
     */
    private fun race(context: Context, candidates: List<ShardNode>): RaceResult {
        val none = RaceResult(emptyList(), emptySet())
        if (candidates.isEmpty()) return none
        val xrayNodes = candidates.filter { it.protocol != "anytls" }
        val anytlsNodes = candidates.filter { it.protocol == "anytls" }
        val port = HashMap<ShardNode, Int>(candidates.size * 2)
        /**
         * With at most RACE_WIDTH nodes the ports run from 21500 to 21511 and stay clear of the
         * AnyTLS range that starts at 21600.
         */
        xrayNodes.forEachIndexed { i, n -> port[n] = PROBE_BASE_PORT + i }
        anytlsNodes.forEachIndexed { i, n -> port[n] = ANYTLS_PROBE_BASE_PORT + i }

        /**
         * The port map above uses the same base and the same xrayNodes order as the config built
         * here, so the two must stay in step.
         */
        val xrayStarted = xrayNodes.isNotEmpty() && launch(
            context,
            NanaProConfigs.writeConfig(context, "probe.json",
                NanaProConfigs.probeConfig(context, xrayNodes, PROBE_BASE_PORT)),
            "NanaProManager/probe",
        )
        // AnyTLS nodes are probed by their own engine, each on its own port.
        val anytlsPort = anytlsNodes.withIndex().associate { (i, n) ->
            n to (ANYTLS_PROBE_BASE_PORT + i)
        }
        val anytlsStarted =
            anytlsNodes.isNotEmpty() && AnyTlsManager.launchProbe(context, anytlsNodes, anytlsPort)
        if (!xrayStarted && !anytlsStarted) {
            lastError = "no probe process could start"
            return none
        }
        try {
            // Probe only once the listeners exist, or a slow start reads as
            // every node failing.
            val up = (!xrayStarted || awaitPortUp(PROBE_BASE_PORT)) &&
                (!anytlsStarted || awaitPortUp(ANYTLS_PROBE_BASE_PORT))
            if (!up) {
                lastError = "probe listener never came up"
                ConnectionLog.record("NanaProManager probe listeners did not bind")
                return none
            }
            // Results land here as they arrive.
            val finished = CopyOnWriteArrayList<Pair<ShardNode, Int>>()
            val failedAlready = ConcurrentHashMap.newKeySet<String>()
            val cancelled = AtomicBoolean(false)
            // Released by the first success, or once every probe has finished.
            val finish = CountDownLatch(1)
            val pending = AtomicInteger(candidates.size)
            val raceStart = System.currentTimeMillis()
            // Batches are already capped at RACE_WIDTH, so this makes one thread per node.
            val pool = Executors.newFixedThreadPool(minOf(candidates.size, RACE_WIDTH))
            for (node in candidates) {
                pool.execute {
                    try {
                    if (cancelled.get() || stopRequestedDuringStart) return@execute
                    val t0 = System.currentTimeMillis()
                    val ok = NanaProProbe.check(port.getValue(node), PROBE_TIMEOUT_MS)
                    val delay = (System.currentTimeMillis() - t0).toInt()
                    // Once the race is decided, late answers are dropped unrecorded so they do not
                    // touch NanaProHealth for a batch that is already over.
                    if (cancelled.get()) return@execute
                    if (ok) {
                        NanaProHealth.recordSuccess(context, node, delay)
                        finished.add(node to delay)
                        finish.countDown()
                    } else if (!stopRequestedDuringStart) {
                        NanaProHealth.recordFailure(context, node)
                        failedAlready.add(node.key)
                    }
                    } finally {
                        // The last probe to finish releases the latch, winner
                        // or not.
                        if (pending.decrementAndGet() == 0) finish.countDown()
                    }
                }
            }
            // After the first success, give the rest a short grace to land, up
            // to MAX_FINALISTS.
            finish.await(RACE_BUDGET_MS, TimeUnit.MILLISECONDS)
            if (finished.isNotEmpty() && !stopRequestedDuringStart) {
                val grace = System.currentTimeMillis() + WINNER_GRACE_MS
                // Ends at MAX_FINALISTS answers, when no probe is pending, after WINNER_GRACE_MS,
                // or on stop.
                while (finished.size < MAX_FINALISTS && pending.get() > 0 &&
                    System.currentTimeMillis() < grace && !stopRequestedDuringStart
                ) Thread.sleep(25)
            }
            // Ascending delay, so (A, 800) and (B, 300) give B first.
            val ranked = finished.toList().sortedBy { it.second }
            val failed = failedAlready.toSet()
            // The failed keys still go back, so the caller can skip those nodes in later slices.
            if (ranked.isEmpty() || stopRequestedDuringStart) {
                cancelled.set(true)
                pool.shutdownNow()
                if (!stopRequestedDuringStart) {
                    lastError = "no node answered"
                    ConnectionLog.record(
                        "NanaProManager race found nothing in ${System.currentTimeMillis() - raceStart}ms (${candidates.size} candidates)"
                    )
                }
                return RaceResult(emptyList(), failed)
            }
            cancelled.set(true)
            // Stop the probes still in flight; the race is decided.
            pool.shutdownNow()
            // Judge the finalists before trusting the race.
            val finalists = ranked.take(MAX_FINALISTS).map { it.first }
            // A single finalist has nothing to be ranked against, so it skips the burst.
            val vetted = if (finalists.size >= 2) vet(context, finalists, port) else finalists
            // Vetted order first, then every other node that answered, fastest first. For example,
            // a race that ranks A, B, C, D, E with vet returning C, A, B, D gives C, A, B, D, E.
            val winners = vetted + ranked.map { it.first }.filter { it !in vetted }
            ConnectionLog.record(
                "NanaProManager winner ${LogRedactor.nodeTag(winners.first().key)} in ${ranked.first { it.first == winners.first() }.second}ms (${ranked.size} answered, ${finalists.size} vetted)"
            )
            return RaceResult(winners, failed)
        } catch (e: Exception) {
            lastError = "race failed: ${e.message}"
            ConnectionLog.record("NanaProManager race error: ${e.message}")
            return none
        } finally {
            // The probe engine and the live tunnel share the single process field, so the probe
            // child must be gone before bringUpLive launches. killProcess also clears running and
            // activeNode, which is why race has to finish before any live state is set.
            killProcess()
            AnyTlsManager.killProbe()
        }
    }

    /**
     * Judge the nodes that just beat the delay race over a burst of fetches,
     * sample throughput for the leaders, and rank them by both. Nodes that
     * could not be judged follow in race order.
     */
    private fun vet(
        context: Context,
        finalists: List<ShardNode>,
        port: Map<ShardNode, Int>,
    ): List<ShardNode> {
        // At most MAX_FINALISTS threads, one per finalist.
        val burst = Executors.newFixedThreadPool(finalists.size)
        try {
            // Score every finalist concurrently.
            val futures = finalists.map { node ->
                burst.submit(Callable {
                    NanaProScorer.evaluate(port.getValue(node), VET_PROBE_TIMEOUT_MS, VET_ROUNDS, VET_BURST)
                })
            }
            // One wait budget for collecting every score.
            val deadline = System.currentTimeMillis() + VET_BUDGET_MS
            val judged = finalists.mapIndexedNotNull { i, node ->
                // A stop is honoured between waits, not just at the end.
                if (stopRequestedDuringStart) return finalists
                // Once the budget is spent, each remaining future still gets a 1 ms wait instead
                // of a non-positive one.
                val remaining = (deadline - System.currentTimeMillis()).coerceAtLeast(1)
                val score = try {
                    futures[i].get(remaining, TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    null
                }
                // A score that timed out or threw drops the node from the judged list; it comes
                // back at the tail of the return.
                score?.let { node to it }
            }
            val preliminary = NanaProScorer.rank(judged) { NanaProHealth.bias(context, it) }
            // Measure real throughput for only the delay-leaders, one at a time
            // so the samples do not fight each other for the link.
            val speeds = HashMap<ShardNode, Int>()
            val speedDeadline = System.currentTimeMillis() + VET_SPEED_BUDGET_MS
            // No samples while repeated failures have the speed stage on hold.
            val sampleSpeed = if (System.currentTimeMillis() >= speedSkipUntilMs)
                // Zero makes the take below empty, so no node is sampled while the hold lasts.
                VET_SPEED_TOP else 0
            for ((node, _) in preliminary.take(sampleSpeed)) {
                if (stopRequestedDuringStart) return finalists
                val remaining = speedDeadline - System.currentTimeMillis()
                // Under a second left is too little for a useful sample.
                if (remaining < 1_000) break
                val speed = NanaProProbe.measure(
                    port.getValue(node), minOf(VET_SPEED_TIMEOUT_MS.toLong(), remaining).toInt(),
                    true,
                )
                if (speed.kbps > 0) {
                    // Any successful sample clears the streak.
                    speedFailStreak = 0
                    speeds[node] = speed.kbps
                    NanaProHealth.recordThroughput(context, node, speed.kbps)
                } else if (speeds.isEmpty()) {
                    // Not even the leader could be sampled, so the speed stage
                    // has no signal on this network: rank by latency instead.
                    ConnectionLog.record("NanaProManager speed sample unavailable - ranking by latency only")
                    speedFailStreak++
                    if (speedFailStreak >= SPEED_FAIL_LIMIT) {
                        speedSkipUntilMs = System.currentTimeMillis() + SPEED_SKIP_MS
                        ConnectionLog.record("NanaProManager speed stage skipped for 30 min")
                    }
                    break
                }
            }
            // A node we could NOT sample gets the MEAN of the sampled values
            // rather than being knocked to the bottom, and the mean keeps it
            // from ranking above every sampled node on its own.
            val meanKbps = if (speeds.isEmpty()) 0 else speeds.values.sum() / speeds.size
            val vetted = judged.map { (node, score) ->
                node to NanaProScorer.withThroughput(score, speeds[node] ?: meanKbps)
            }
            val ranked = NanaProScorer.rank(vetted) { NanaProHealth.bias(context, it) }
            // The scoreboard is the evidence for every ranking this manager makes.
            val board = vetted.joinToString(" | ") { (node, s) ->
                val tag = LogRedactor.nodeTag(node.key)
                if (!s.ok) "$tag rejected"
                else "$tag med=${s.medianMs}ms jit=${s.jitterMs}ms ok=${(s.successRate * 100).toInt()}%" +
                    (if (s.kbps > 0) " ${s.kbps / 1000}Mbps" else " speed=?")
            }
            ConnectionLog.record("NanaProManager vetted ${judged.size}/${finalists.size} finalists, ${ranked.size} passed the burst: $board")
            // Ranked nodes first, then the finalists that did not make the rank.
            return ranked.map { it.first } + finalists.filter { it !in ranked.map { r -> r.first } }
        } finally {
            // Interrupts any scorer still running past VET_BUDGET_MS.
            burst.shutdownNow()
        }
    }

    /** Wait for a probe listener to accept, unless the connect is cancelled. */
    private fun awaitPortUp(port: Int): Boolean {
        // Up to four seconds, in 300 ms connects with a 100 ms pause between them.
        val deadline = System.currentTimeMillis() + 4000
        while (System.currentTimeMillis() < deadline) {
            if (stopRequestedDuringStart) return false
            if (portAccepts(port, 300)) return true
            Thread.sleep(100)
        }
        return false
    }
}
