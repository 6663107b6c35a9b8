package com.pelritix.vpn

import android.content.Context

/**
 * Brings the DNS tunnel up and down. [start] reads the applied config ([DnsProTuning]), starts
 * the resolver side (the [DnsProFanout] group for UDP, the [DnsProTcpRelay] for TCP; DoT and DoH
 * go to the client as they are), runs the mode's client core from nativeLibraryDir and watches
 * its log, connects the SOCKS or SSH upstream through the core's port and finally serves it on
 * [DnsProSocksFront], whose DNS workers it warms. [stop] tears all of that down.
 */
object DnsProManager {

    /** Why the last start failed; empty after a good one. */
    @Volatile var lastError: String = ""
        private set

    /** True between a successful [start] and [stop]. */
    @Volatile var isRunning = false
        private set

    @Volatile private var process: Process? = null
    @Volatile private var upstream: DnsProUpstream? = null
    /** Bumped by every [stop], so a start in progress sees that it was called off. */
    @Volatile private var generation = 0
    /** Resolver memory of the earlier sessions, handed to the next UDP group. */
    @Volatile private var memory: Map<String, DnsProFanout.Mem> = emptyMap()

    @Volatile private var coreLine = ""
    @Volatile private var coreReady = false
    /** When the core last reported its session lost; 0 while it is up. */
    @Volatile private var coreLostAt = 0L
    @Volatile private var handshakeTimeouts = 0

    /**
     * Starts the tunnel and blocks until it carries traffic or fails. [cb] gets a status line
     * and a progress percentage along the way. False when it did not come up; [lastError] says
     * why.
     */
    fun start(c: Context, cb: (String, Int) -> Unit): Boolean {
        stop()
        val gen = generation
        lastError = ""
        val ok = try {
            bringUp(c, cb) { gen != generation }
        } catch (e: Exception) {
            fail(Strings.tf("The tunnel could not start: %s", e.message ?: e.javaClass.simpleName))
        }
        if (ok && gen == generation) {
            isRunning = true
            cb(Strings.t("Connected"), 100)
            return true
        }
        if (gen == generation) stop()
        if (lastError.isEmpty()) lastError = Strings.t("Stopped")
        return false
    }

    private fun fail(why: String): Boolean {
        lastError = why
        ConnectionLog.record("Last Net: start failed - $why")
        return false
    }

    private fun bringUp(c: Context, cb: (String, Int) -> Unit, stopped: () -> Boolean): Boolean {
        val proto = DnsTunnelProtocols.active(c)
        val transport = DnsProTuning.transport(c)
        val national = DnsProTuning.nationalNet(c)
        val tmo = NetTimeouts(national)
        val ssh = DnsProTuning.upstream(c) == DnsProTuning.Upstream.SSH
        if (!DnsProTuning.hasConfig(c)) return fail(Strings.t("No DNS config yet — import or add one first"))
        if (!proto.binaryPresent(c)) return fail(Strings.tf("The %s core is missing from this build", proto.mode.label))
        if (transport !in proto.supportedTransports) {
            return fail(Strings.tf("%s works over %s only", proto.mode.label,
                proto.supportedTransports.joinToString(" / ") { it.label }))
        }
        val resolvers = DnsProTuning.resolvers(c).map { DnsProTuning.withPort(it, transport) }
        if (resolvers.isEmpty()) return fail(Strings.t("Add at least one resolver"))
        if (ssh && DnsProTuning.sshCredentials(c).isEmpty()) {
            return fail(Strings.t("This SSH config has no username or password"))
        }

        // The resolver side: the core sends its queries to one local UDP port.
        cb(Strings.t("Starting the resolvers"), 5)
        val spread = DnsProTuning.handshakeSpread(c)
        val coreResolver = when (transport) {
            DnsProTuning.Transport.UDP -> {
                if (unlessStopped(stopped) { DnsProFanout.start(
                        resolvers, spread = spread, resolverMode = DnsProTuning.resolverMode(c),
                        ejectSlow = DnsProTuning.slowResolverEject(c), national = national,
                        smartTime = DnsProTuning.smartTiming(c), hedge = DnsProTuning.hedgeSilent(c),
                        sim = DnsProTuning.networkSimulation(c),
                    ) } != true
                ) return fail(Strings.t("None of the resolvers can be used over UDP"))
                DnsProFanout.applyMemory(memory)
                "127.0.0.1:${DnsProFanout.port}"
            }
            DnsProTuning.Transport.TCP -> {
                if (unlessStopped(stopped) { DnsProTcpRelay.start(resolvers, spread, DnsProTuning.connsPerResolver(c)) } != true) {
                    return fail(Strings.t("None of the resolvers can be used over TCP"))
                }
                "127.0.0.1:${DnsProTcpRelay.port}"
            }
            else -> resolvers.first()
        }

        // The client core.
        cb(Strings.tf("Starting the %s core", proto.mode.label), 15)
        val args = proto.buildArgs(c, coreResolver, transport)
        val p = unlessStopped(stopped) { launch(proto, args) } ?: return false

        // The upstream through the core, probed until it validates.
        cb(Strings.t("Connecting through the tunnel"), 30)
        val up: DnsProUpstream = if (ssh) {
            SshUpstream(proto.tunnelPort, DnsProTuning.sshCredentials(c), DnsProTuning.sshKeepAliveMs(c),
                DnsProTuning.channelOpens(c), national, DnsProTuning.channelWindowKb(c))
        } else {
            SocksUpstream(proto.tunnelPort, DnsProTuning.socksUser(c), DnsProTuning.socksPass(c))
        }
        upstream = up
        val wait = if (ssh) tmo.sshWaitMs else tmo.plainWaitMs
        DnsProProfileTester.awaitUpstream(p, up, wait, tmo, { coreLine }, { handshakeTimeouts }, stopped)
            ?.let { return fail(it) }
        if (stopped()) return false

        // Connected: the resolver side drops to its running spread.
        val guard = DnsProTuning.guardMode(c)
        when (transport) {
            DnsProTuning.Transport.UDP -> DnsProFanout.setSpread(DnsProTuning.rrSpread(c), guard)
            DnsProTuning.Transport.TCP ->
                DnsProTcpRelay.setSpread(DnsProTuning.rrSpread(c), guard == DnsProTuning.GuardMode.SMART)
            else -> Unit
        }

        // The local SOCKS front the VPN feeds, and its DNS workers.
        cb(Strings.t("Starting the local proxy"), 60)
        val warm = DnsProTuning.dnsWarm(c)
        val cfg = DnsProSocksFront.WorkerConfig(
            DnsProTuning.udpWorkerDns(c), DnsProTuning.udpWorkers(c), DnsProTuning.udpWorkerRecreate(c),
            DnsProTuning.udpWorkerTimeoutMs(c), national,
        )
        if (unlessStopped(stopped) { DnsProSocksFront.start(up, DnsProTuning.tunnelDns(c), warm, cfg) } != true) {
            return fail(Strings.t("The local proxy could not start"))
        }
        if (warm > 0) {
            val w = DnsProSocksFront.warmUp(tmo.warmUpMs, warm, stopped) { done, need, _ ->
                cb(Strings.tf("Checking DNS through the tunnel (%s/%s)", done, need), 60 + 35 * done / need.coerceAtLeast(1))
            }
            // Unproven workers keep trying in the background; the tunnel itself is up.
            ConnectionLog.record("Last Net: DNS workers ${w.proven}/${w.need} proven in ${w.ms} ms, " +
                "tcp ${if (w.tcpOk) "ok" else "not yet"} (${w.detail})")
        }
        if (stopped()) return false
        watch(proto, args, stopped)
        return true
    }

    /** Runs [step] unless the start was called off, under the lock [stop] takes, so whatever it starts a later stop tears down. */
    private fun <T> unlessStopped(stopped: () -> Boolean, step: () -> T): T? = synchronized(this) {
        if (stopped()) null else step()
    }

    /** Starts the core with [args] and follows its log; the caller holds the lock. */
    private fun launch(proto: DnsTunnelProtocol, args: List<String>): Process {
        coreLine = ""; coreReady = false; coreLostAt = 0L; handshakeTimeouts = 0
        val pb = ProcessBuilder(args).redirectErrorStream(true)
        pb.environment().putAll(proto.environment())
        val p = pb.start()
        process = p
        Thread({
            runCatching { p.inputStream.bufferedReader().forEachLine { onCoreLine(proto, it) } }
            if (process === p) ConnectionLog.record("Last Net: the ${proto.logTag} core exited")
        }, "dnspro-core-log").apply { isDaemon = true }.start()
        return p
    }

    /**
     * While the tunnel runs: a core that exited, or whose session stays lost longer than the
     * protocol's [DnsTunnelProtocol.coreLostRebuildMs], is started again (with backoff) and the
     * upstream dropped so it logs in afresh.
     */
    private fun watch(proto: DnsTunnelProtocol, args: List<String>, stopped: () -> Boolean) = Thread({
        val backoff = Backoff(1_000L, 30_000L)
        while (!stopped()) {
            try { Thread.sleep(1_000L + backoff.delay()) } catch (_: InterruptedException) { return@Thread }
            val p = process ?: return@Thread
            val lost = proto.coreLostRebuildMs > 0 && coreLostAt > 0 &&
                System.currentTimeMillis() - coreLostAt >= proto.coreLostRebuildMs
            if (p.isAlive && !lost) { if (coreReady) backoff.reset(); continue }
            ConnectionLog.record("Last Net: restarting the ${proto.logTag} core (${if (lost) "session lost" else "it exited"})")
            backoff.fail()
            val restarted = runCatching { unlessStopped(stopped) { p.destroy(); launch(proto, args) } }.getOrNull() ?: continue
            if (restarted.isAlive) upstream?.reset()
        }
    }, "dnspro-core-watch").apply { isDaemon = true }.start()

    private fun onCoreLine(proto: DnsTunnelProtocol, line: String) {
        coreLine = line.take(200)
        if (proto.isHandshakeTimeoutLine(line)) handshakeTimeouts++
        if (proto.isForgedLine(line)) ConnectionLog.record("Last Net: a resolver is sending forged answers")
        if (!coreReady && proto.isCoreReadyLine(line)) {
            coreReady = true
            coreLostAt = 0L
            ConnectionLog.record("Last Net: the ${proto.logTag} session is up")
        } else if (proto.isCoreLostLine(line) && coreLostAt == 0L) {
            coreReady = false
            coreLostAt = System.currentTimeMillis()
        }
        ConnectionLog.record("Last Net core: ${LogRedactor.redact(line.take(300))}")
    }

    /** Tears the tunnel down; safe to call at any time, also while [start] is in progress. */
    @Synchronized
    fun stop() {
        generation++
        isRunning = false
        runCatching { DnsProSocksFront.stop() }
        upstream?.let { runCatching { it.close() } }
        upstream = null
        process?.let { p ->
            process = null
            p.destroy()
            if (!runCatching { p.waitFor(1, java.util.concurrent.TimeUnit.SECONDS) }.getOrDefault(false)) p.destroyForcibly()
        }
        if (DnsProFanout.running) memory = DnsProFanout.memorySnapshot(memory)
        runCatching { DnsProFanout.stop() }
        runCatching { DnsProTcpRelay.stop() }
    }
}
