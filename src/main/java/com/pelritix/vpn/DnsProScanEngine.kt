package com.pelritix.vpn

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The resolver scan: candidates from the user's list, the saved collection, the cloud and the
 * IP lists are checked for the applied profile's domain with [DnsProResolverScanner], each
 * answer is reported as a [Found] and kept in [DnsProCollection] (per network and transport),
 * and progress is reported as it goes. The best finds can then be tried through the tunnel
 * itself ([DnsProProfileTester.testBatch]). At the end the results go to [DnsProCloud].
 */
object DnsProScanEngine {

    /**
     * A resolver that answered. [usable] when it carries query names as long as the core needs;
     * [unchecked] when only the quick check ran. [tunnelMs] is the tunnel's connect time after
     * a tunnel test, -2 when that test failed, -1 when none ran.
     */
    class Found(
        val resolver: String, val avgMs: Int, val qname: Int, val checks: DnsProResolverScanner.Checks,
        val unchecked: Boolean, val usable: Boolean, val tunnelOk: Boolean = false, val tunnelMs: Int = -1,
    )

    /** [done] of [total] candidates checked, [found] of them answered; [finished] on the last one. */
    class Progress(val done: Int, val total: Int, val found: Int, val stage: String, val finished: Boolean)

    /**
     * What to scan: the [userList] text, the saved [collection], the [cloud] list, and [ipCount]
     * addresses sampled from [ipList] (only its groups in [ipKeys], all when null). [deep] adds
     * the query-name checks; the [tunnelTest] best finds are tried through the tunnel.
     */
    class Options(
        val userList: String = "",
        val collection: Boolean = false,
        val cloud: Boolean = false,
        val ipList: DnsProIpLists.Kind? = null,
        val ipKeys: Set<Int>? = null,
        val ipCount: Int = 0,
        val deep: Boolean = true,
        val tunnelTest: Int = 0,
        val workers: Int = 32,
        val timeoutMs: Int = 2500,
    )

    @Volatile private var stopped = false
    @Volatile var isRunning = false
        private set

    /** Starts a scan on a background thread; false when one is already running. */
    @Synchronized
    fun start(c: Context, o: Options, onFound: (Found) -> Any?, onProgress: (Progress) -> Any?): Boolean {
        if (isRunning) return false
        isRunning = true
        stopped = false
        Thread({
            try { scan(c.applicationContext, o, onFound, onProgress) } finally { isRunning = false }
        }, "dnspro-scan").apply { isDaemon = true }.start()
        return true
    }

    /** Ends the running scan after the checks in flight. */
    fun stop() {
        stopped = true
        DnsProProfileTester.cancel()
    }

    /** The scan itself, blocking; returns what was found. */
    fun scan(c: Context, o: Options, onFound: (Found) -> Any?, onProgress: (Progress) -> Any?): List<Found> {
        val domain = DnsProTuning.domain(c)
        val transport = DnsProTuning.transport(c)
        val proto = DnsTunnelProtocols.active(c)
        val op = NetworkIdentity.quick(c).key
        val scanTransport = if (transport == DnsProTuning.Transport.TCP) transport else DnsProTuning.Transport.UDP
        val saved = if (o.collection) DnsProCollection.resolvers(c, op, scanTransport) else emptyList()
        val candidates = LinkedHashSet<String>()
        DnsProTuning.splitList(o.userList).forEach { candidates += DnsProTuning.withPort(it, DnsProTuning.Transport.UDP) }
        candidates += saved
        if (o.cloud) (DnsProCloud.fetch(c, scanTransport) as? DnsProCloud.Fetch.Ok)?.list?.forEach { candidates += it.resolver }
        o.ipList?.let { kind ->
            val ranges = DnsProIpLists.select(DnsProIpLists.load(c, kind), kind, o.ipKeys)
            candidates += DnsProIpLists.sample(ranges, o.ipCount, 53)
        }
        val list = candidates.filter { DnsProTuning.isIpv4(it.substringBeforeLast(':', it)) }
        val found = ConcurrentLinkedQueue<Found>()
        val missed = ConcurrentLinkedQueue<String>()
        val results = ConcurrentLinkedQueue<DnsProResolverScanner.Result>()
        if (!DnsProTuning.isValidDomain(domain) || list.isEmpty()) {
            onProgress(Progress(0, list.size, 0, Strings.t("Nothing to scan"), true))
            return emptyList()
        }
        val minQname = proto.minQnameLen(domain)
        val done = AtomicInteger(0)
        val next = AtomicInteger(0)
        val stage = Strings.t("Checking resolvers")
        val pool = Executors.newFixedThreadPool(o.workers.coerceIn(1, 128)) { r -> Thread(r, "dnspro-scan-w").apply { isDaemon = true } }
        repeat(o.workers.coerceIn(1, 128)) {
            pool.execute {
                while (!stopped) {
                    val r = list.getOrNull(next.getAndIncrement()) ?: break
                    val res = runCatching { DnsProResolverScanner.check(r, domain, o.timeoutMs, o.deep, proto.probeQnameCeiling) }
                        .getOrElse { DnsProResolverScanner.Result(r, -1, 0, DnsProResolverScanner.Checks(0, 0), "error") }
                    results += res
                    if (res.ok) {
                        val f = Found(r, res.ms, res.qname, res.checks, !o.deep, !o.deep || res.qname >= minQname)
                        found += f
                        DnsProCollection.add(c, op, scanTransport, f)
                        onFound(f)
                    } else {
                        missed += r
                    }
                    onProgress(Progress(done.incrementAndGet(), list.size, found.size, stage, false))
                }
            }
        }
        pool.shutdown()
        while (!pool.awaitTermination(200, TimeUnit.MILLISECONDS)) if (stopped) pool.shutdownNow()
        DnsProCollection.noteMisses(c, op, scanTransport, missed.filter { it in saved })
        ConnectionLog.record("Last Net: scan of ${list.size} resolvers - " +
            ReasonGrouping(results).eachCount().entries.joinToString(", ") { "${it.key} ${it.value}" })

        val all = found.toMutableList()
        if (o.tunnelTest > 0 && !stopped) tunnelTest(c, o, all, op, scanTransport, onFound, onProgress)
        DnsProCollection.flush(c, op, scanTransport, force = true)
        DnsProCloud.reportScan(c, scanTransport, DnsProCloud.itemsFrom(all, missed))
        onProgress(Progress(done.get(), list.size, all.size, Strings.t("Scan finished"), true))
        return all
    }

    /** Tries the fastest usable finds through the tunnel itself and reports them again with the verdict. */
    private fun tunnelTest(
        c: Context, o: Options, all: MutableList<Found>, op: String, t: DnsProTuning.Transport,
        onFound: (Found) -> Any?, onProgress: (Progress) -> Any?,
    ) {
        val base = DnsProProfiles.active(c) ?: return
        val best = all.filter { it.usable }.sortedBy { it.avgMs }.take(o.tunnelTest)
        val tested = AtomicInteger(0)
        val stage = Strings.t("Testing the tunnel through the best resolvers")
        DnsProProfileTester.testBatch(
            c, base, best.map { it.resolver }, DnsProTuning.transport(c), workers = 2,
            timeoutMs = 30_000, requests = 1, minSuccess = 1, gapMs = 0, speed = false, loadMs = 0,
            shouldStop = { stopped }, skip = { false },
        ) { resolver, r ->
            val f = best.first { it.resolver == resolver }
            val ms = if (r.ok) r.connectMs.coerceAtLeast(1) else -2
            val v = Found(f.resolver, f.avgMs, f.qname, f.checks, f.unchecked, f.usable, r.ok, ms)
            synchronized(all) { all[all.indexOf(f)] = v }
            DnsProCollection.noteTunnel(c, op, t, resolver, if (r.ok) ms else 0)
            onFound(v)
            onProgress(Progress(tested.incrementAndGet(), best.size, all.count { it.tunnelOk }, stage, false))
        }
    }
}
