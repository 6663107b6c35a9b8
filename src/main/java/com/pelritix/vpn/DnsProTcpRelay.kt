package com.pelritix.vpn

import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Last Net's DNS-over-TCP relay.
 *
 * Listens for DNS queries on a localhost UDP port and forwards each one
 * over long-lived TCP connections to the configured resolvers. The first
 * answer that matches a waiting query (by DNS id) is sent back to the
 * client that asked; later copies are counted as extras.
 */
object DnsProTcpRelay {

    /** Default copies each query is sent to. */
    const val SPREAD = 1

    /** Default TCP connections per resolver. */
    const val CONNS_DEFAULT = 3

    const val SPREAD_MAX = 3

    private const val CONNECT_MS = 4_000
    private const val STALE_MS = 10_000L
    private const val PENDING_TTL_MS = 8_000L
    private const val PENDING_SWEEP_AT = 2_000
    private const val MAX_PACKET = 4096
    private const val FATAL_AFTER = 40

    @Volatile var port: Int = 0
        private set
    @Volatile var running: Boolean = false
        private set
    @Volatile var fatal: String? = null
        private set

    private class Target(val key: String, val addr: InetSocketAddress) {
        val lock = Any()
        @Volatile var sock: Socket? = null
        val backoff = Backoff(100, 5_000)
        @Volatile var retryAt = 0L
        /** Start of the oldest unanswered query; 0 = idle. */
        @Volatile var waitingSince = 0L
        /** Queries this connection answered first. */
        val wins = AtomicInteger(0)
    }

    private class Pending(
        val from: InetSocketAddress,
        val at: Long,
        val bytes: ByteArray,
        /** The client's own DNS id, written back into its answer. */
        val id: Int,
    ) {
        @Volatile var tries = 1
    }

    @Volatile private var targets: List<Target> = emptyList()
    /** Distinct resolver addresses among the targets; >1 means the
     *  pair gives a real second channel and fallback retries are allowed. */
    @Volatile private var distinctResolvers = 1
    /** Effective copies-per-query (requested spread clamped to
     *  SPREAD_MAX and to the distinct resolvers available). */
    @Volatile private var spread = 1
    /** Keyed by the random id each query is sent under. */
    private val pending = ConcurrentHashMap<Int, Pending>()
    private val idRandom = SecureRandom()
    private val rr = AtomicInteger(0)
    private var pool: ExecutorService? = null
    private var front: DatagramSocket? = null
    /** Consecutive queries that could not be sent on any target. */
    private val unsendable = AtomicInteger(0)

    private val queries = AtomicLong()
    private val answered = AtomicLong()
    private val failed = AtomicLong()
    private val timeouts = AtomicLong()
    private val fatals = AtomicLong()
    private val reconnects = AtomicLong()
    /** Answers with no waiting query (lost the race) — extra bytes the tunnel carried. */
    private val extras = AtomicLong()

    // Adaptive spread: once armed, if more than half of the answers
    // since arming are extra copies, spreading is turned off.
    @Volatile private var spreadGuardOn = false
    private var guardAnswers = 0L
    private var guardExtras = 0L

    val answeredCount: Long get() = answered.get()

    /** Open the relay for [list] ("ip" or "ip:port" entries; only IPv4
     *  literals are used). Returns true if the relay started. */
    @Synchronized fun start(list: List<String>, spread: Int = SPREAD, conns: Int = CONNS_DEFAULT): Boolean {
        // Restarting first releases any sockets and threads from a previous run.
        stop()
        val base = list.mapNotNull {
            // An entry without ':' stays whole as the host; a missing or unparsable port falls
            // back to 53.
            val hp = it.substringBeforeLast(':', it)
            val p = it.substringAfterLast(':', "53").toIntOrNull() ?: 53
            if (!DnsProTuning.isIpv4(hp)) return@mapNotNull null
            Target(it, InetSocketAddress(InetAddress.getByName(hp), p))
        }.distinctBy { it.key }
        if (base.isEmpty()) return false
        // Several long-lived sockets per resolver, each with a unique
        // key, so concurrently arriving queries spread round robin
        // instead of queueing behind one connection.
        val n = conns.coerceIn(1, 8)
        // Interleaved by connection index. For example, with resolvers a and b and n=3, the order
        // is a#0, b#0, a#1, b#1, a#2, b#2, so a rotation alternates resolvers.
        val all = buildList {
            repeat(n) { k -> for (t in base) add(Target("${t.key}#$k", t.addr)) }
        }
        return try {
            // Bound to loopback only; port 0 lets the system pick a free port, which is published
            // through port.
            val s = DatagramSocket(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0))
            front = s
            port = s.localPort
            targets = all
            // Counts addresses, not keys, because the extra sockets share an address.
            distinctResolvers = all.map { it.addr }.distinct().size
            // Requested spread, clamped to what the pair can supply.
            this.spread = spread.coerceIn(1, SPREAD_MAX).coerceAtMost(distinctResolvers)
            if (this.spread > 1) ConnectionLog.record(
                "Last Net tcp relay: spread=${this.spread} - every query is sent to ${this.spread} " +
                    "resolvers; extra copies waste tunnel data"
            )
            fatal = null
            unsendable.set(0)
            pending.clear()
            queries.set(0); answered.set(0); failed.set(0)
            reconnects.set(0); timeouts.set(0); fatals.set(0)
            extras.set(0)
            spreadGuardOn = false
            pool = Executors.newCachedThreadPool { r -> Thread(r, "dnspro-tcp").apply { isDaemon = true } }
            running = true
            Thread({ rxLoop(s) }, "dnspro-tcp-rx").apply { isDaemon = true }.start()
            // Open the connections in the background so the first
            // queries find them ready.
            val p = pool
            for (t in all) try { p?.execute { warmUp(t, s) } } catch (_: Exception) {}
            Thread({
                // front === s ends this thread once a restart has installed a new socket.
                try { while (running && front === s) {
                    Thread.sleep(15_000)
                    if (!running || front !== s) break
                    val live = targets.count { it.sock?.let { k -> !k.isClosed && k.isConnected } == true }
                    ConnectionLog.record(
                        "Last Net tcp relay: ${stats()} live=$live pending=${pending.size}"
                    )
                } } catch (_: InterruptedException) {}
            }, "dnspro-tcp-stats").apply { isDaemon = true }.start()
            true
        } catch (e: Exception) {
            ConnectionLog.record("Last Net: TCP resolver relay failed to start: ${e.message}")
            stop()
            false
        }
    }

    @Synchronized fun stop() {
        running = false
        // Closing the socket makes the blocked receive in rxLoop throw, which ends that loop.
        runCatching { front?.close() }; front = null
        pool?.shutdownNow(); pool = null
        // Closing each socket ends its readLoop through the exception path.
        targets.forEach { runCatching { it.sock?.close() }; it.sock = null }
        targets = emptyList()
        pending.clear()
        port = 0
    }

    /** Close and forget every open socket and clear the backoff, so the
     *  next query opens fresh connections. */
    fun resetConnections() {
        targets.forEach {
            runCatching { it.sock?.close() }
            it.sock = null
            it.backoff.reset()
            it.retryAt = 0
        }
        unsendable.set(0)
    }

    /** Set the copies-per-query; with [adaptive] the guard may lower it
     *  back to 1 when the extra copies prove wasted. */
    fun setSpread(k: Int, adaptive: Boolean = false) {
        spread = k.coerceIn(1, SPREAD_MAX).coerceAtMost(distinctResolvers)
        // Baselines so that only answers after arming count toward the 200-answer threshold.
        guardAnswers = answered.get()
        guardExtras = extras.get()
        spreadGuardOn = adaptive && spread > 1
        ConnectionLog.record(
            "Last Net tcp relay: spread now ${spread}" +
                if (spreadGuardOn) " (auto-lowered if copies are wasted)" else ""
        )
    }

    /** Watch the waste ratio and reverse spread when it is proven.
     *  Needs 200+ answers since the guard was armed. */
    private fun spreadGuard() {
        if (!spreadGuardOn) return
        val a = answered.get() - guardAnswers
        if (a < 200L) return
        val w = extras.get() - guardExtras
        // Lowered when extras exceed half the useful answers. For example, with a=200, w=101
        // spread is lowered, but w=100 is not.
        if (w * 2 > a) {
            spreadGuardOn = false
            spread = 1
            ConnectionLog.record(
                "Last Net tcp relay: spread lowered to 1 - $w extra answers for $a useful ones"
            )
        }
    }

    fun stats(): String =
        "tcp-conns=${targets.size} spread=$spread queries=${queries.get()} answered=${answered.get()} " +
            "extra-answers=${extras.get()} send-failed=${failed.get()} " +
            "timeouts=${timeouts.get()} fatal=${fatals.get()} reconnects=${reconnects.get()}"

    private fun rotated(): List<Target> {
        val list = targets
        if (list.size <= 1) return list
        // The mask keeps the offset non-negative after the counter wraps past Int.MAX_VALUE. For
        // example, with 6 targets and rr at 7, off is 1 and the order starts at index 1.
        val off = (rr.getAndIncrement() and 0x7fffffff) % list.size
        return List(list.size) { list[(it + off) % list.size] }
    }

    /** Open ONE target's connection ahead of the first query.
     *  Silent on failure — the query path makes its own attempt. */
    private fun warmUp(t: Target, s: DatagramSocket) {
        try {
            // Checked under the target lock so a warm-up cannot open a socket after stop().
            synchronized(t.lock) { if (running) connected(t, s) }
        } catch (_: Exception) {
            // The query path makes its own attempt.
        }
    }

    private fun rxLoop(s: DatagramSocket) {
        val buf = ByteArray(MAX_PACKET)
        while (running) {
            val pkt = DatagramPacket(buf, buf.size)
            try { s.receive(pkt) } catch (e: Exception) { return /* stop() */ }
            if (pkt.length < 12) continue
            // Copy out the payload, because buf is overwritten by the next receive while the pool
            // may still be sending this query.
            val q = pkt.data.copyOfRange(pkt.offset, pkt.offset + pkt.length)
            // The client's big-endian DNS id is kept in the entry; the query goes out under a random
            // id that no waiting query holds, so clients that pick the same id each get their answer.
            val qid = ((q[0].toInt() and 0xff) shl 8) or (q[1].toInt() and 0xff)
            val now = System.currentTimeMillis()
            // Forget queries that never got an answer and whose client
            // has long stopped listening; keeps a dead tunnel from
            // growing this map. Gated on size so a light load never sweeps.
            if (pending.size > PENDING_SWEEP_AT) {
                // Entries older than PENDING_TTL_MS (8 s) are dropped, and only when more than
                // PENDING_SWEEP_AT (2000) are waiting.
                pending.entries.removeIf { now - it.value.at > PENDING_TTL_MS }
            }
            // Registered before the send is queued so that an answer can never arrive ahead of its
            // entry. When 8 random ids are all waiting, the query is dropped.
            val entry = Pending(InetSocketAddress(pkt.address, pkt.port), now, q, qid)
            val rid = generateSequence { idRandom.nextInt(0x10000) }.take(8)
                .firstOrNull { pending.putIfAbsent(it, entry) == null } ?: continue
            q[0] = (rid shr 8).toByte(); q[1] = rid.toByte()
            queries.incrementAndGet()
            val p = pool ?: break
            val order = rotated()
            // Spread is read once here, so a guard change affects only later queries.
            val n = spread
            try { p.execute { fanOut(order, q, s, n) } } catch (e: Exception) { failed.incrementAndGet() }
        }
    }

    /** Count a query that no target accepted; after FATAL_AFTER in a
     *  row the relay is reported as fatal. */
    private fun noteUnsendable() {
        if (unsendable.incrementAndGet() >= FATAL_AFTER && fatal == null && running) {
            val msg = "the TCP relay cannot reach any resolver (${stats()})"
            fatal = msg
            ConnectionLog.record("Last Net tcp relay: FATAL - $msg")
        }
    }

    /** Re-send a query that got an error answer to a DIFFERENT resolver
     *  than the one that gave it. Best effort: stops at the first
     *  successful send. */
    private fun resend(q: ByteArray, not: InetSocketAddress, s: DatagramSocket): Boolean {
        for (t in rotated()) {
            if (t.addr == not) continue
            if (send(t, q, s)) return true
        }
        return false
    }

    /** Send [q] on up to [n] distinct resolvers; if none accepts it,
     *  try every target once more and stop at the first success. */
    private fun fanOut(order: List<Target>, q: ByteArray, s: DatagramSocket, n: Int) {
        val used = HashSet<InetSocketAddress>()
        var ok = 0
        for (t in order) {
            if (ok >= n) break
            // Spread asks for DISTINCT resolvers; if a key is simply a
            // second socket on one already used, it adds nothing.
            if (!used.add(t.addr)) continue
            if (send(t, q, s)) ok++
        }
        // The fallback may pick a second socket on a resolver already tried, or retry one that
        // just failed.
        if (ok == 0) for (t in order) {
            if (send(t, q, s)) { ok++; break }  // final attempt, any target
        }
        // Any successful send breaks the run of unsendable queries that leads to FATAL_AFTER.
        if (ok == 0) noteUnsendable() else unsendable.set(0)
    }

    private fun connected(t: Target, s: DatagramSocket): Socket? {
        val cur = t.sock
        if (cur != null && !cur.isClosed && cur.isConnected) {
            val w = t.waitingSince
            // A live socket is reused unless it has had an unanswered query for more than STALE_MS
            // (10 s).
            if (w == 0L || System.currentTimeMillis() - w <= STALE_MS) return cur
            // Accepting writes but not answering: reconnect.
            reconnects.incrementAndGet()
            runCatching { cur.close() }
            t.sock = null
        }
        val now = System.currentTimeMillis()
        // Within the backoff window no connect is attempted and the caller counts a failure.
        if (now < t.retryAt) return null
        val ns = Socket()
        return try {
            ns.connect(t.addr, CONNECT_MS)
            // A stop or restart during the connect has dropped this target, so the socket is not kept.
            if (t !in targets) { ns.close(); return null }
            ns.tcpNoDelay = true
            ns.keepAlive = true
            t.sock = ns
            t.waitingSince = 0L
            t.backoff.reset()
            t.retryAt = 0L
            // One reader thread per connection; it ends when the socket closes.
            Thread({ readLoop(t, ns, s) }, "dnspro-tcp-read").apply { isDaemon = true }.start()
            ns
        } catch (e: Exception) {
            runCatching { ns.close() }
            // The next connect is delayed by a growing backoff, from 100 ms up to 5 s.
            t.retryAt = System.currentTimeMillis() + t.backoff.fail()
            null
        }
    }

    private fun send(t: Target, q: ByteArray, s: DatagramSocket): Boolean {
        // A second pass happens only after a non-timeout error on the first attempt; every other
        // path returns.
        repeat(2) { attempt ->
            try {
                synchronized(t.lock) {
                    // This return leaves send itself, not only the repeat lambda.
                    if (!running) return /* stop() won the race */ false
                    val sk = connected(t, s) ?: run { failed.incrementAndGet(); return false }
                    val os = sk.getOutputStream()
                    // DNS over TCP frames each message with a two-byte big-endian length. For
                    // example, a 300-byte query is preceded by 0x01 0x2C. MAX_PACKET keeps the
                    // size far below 65535.
                    os.write(byteArrayOf((q.size ushr 8).toByte(), q.size.toByte()) + q)
                    os.flush()
                    // Start the stale clock at the oldest unanswered query.
                    if (t.waitingSince == 0L) t.waitingSince = System.currentTimeMillis()
                }
                return true
            } catch (e: Exception) {
                // A timeout means the write was not drained in time;
                // re-sending would only load an already-slow path. Any
                // other error means this byte stream is dead: drop the
                // socket and re-establish once.
                failed.incrementAndGet()
                // A timeout keeps the socket; only other errors drop it.
                when (NetErrors.classify(e)) {
                    NetError.TIMEOUT -> timeouts.incrementAndGet()
                    else -> {
                        fatals.incrementAndGet()
                        runCatching { t.sock?.close() }
                        t.sock = null
                        // One immediate re-establish; anything more is
                        // the retry timer's job.
                        if (attempt == 0 && running) return@repeat
                        return false
                    }
                }
                return false
            }
        }
        return false
    }

    private fun readLoop(t: Target, sock: Socket, s: DatagramSocket) {
        try {
            val din = DataInputStream(sock.getInputStream())
            while (running) {
                // Reads the same two-byte length prefix; readFully blocks until the whole message
                // has arrived or the stream ends.
                val len = din.readUnsignedShort()
                val resp = ByteArray(len)
                din.readFully(resp)
                // Any answer on this connection proves it is alive, so the stale clock stops even
                // if no query matches.
                t.waitingSince = 0L
                if (resp.size < 12) continue
                val rid = ((resp[0].toInt() and 0xff) shl 8) or (resp[1].toInt() and 0xff)
                // An error answer (non-zero RCODE) is retried on a
                // DIFFERENT resolver while the query has tries left;
                // after that, or when no other resolver takes the re-send,
                // it is passed on to the client.
                val errorAnswer = (resp[3].toInt() and 0x0F) != 0
                // With only one resolver address, resend would skip every target, so error answers
                // go straight to the client.
                val p = if (distinctResolvers > 1 && errorAnswer) {
                    val held = pending[rid]
                    // tries starts at 1, so a query is resent at most twice (1→2, 2→3). The third
                    // error answer is passed on to the client.
                    if (held != null && held.tries < 3) {
                        held.tries++
                        val src = t.addr
                        // The resend runs on the pool so this reader is never held by a connect
                        // that can take up to CONNECT_MS under another target's lock.
                        try {
                            pool?.execute {
                                if (!resend(held.bytes, src, s) && pending.remove(rid, held)) {
                                    resp[0] = (held.id shr 8).toByte(); resp[1] = held.id.toByte()
                                    runCatching { s.send(DatagramPacket(resp, resp.size, held.from)) }
                                }
                            }
                        } catch (_: Exception) {}
                        continue
                    }
                    pending.remove(rid)
                } else pending.remove(rid)
                // Either another copy already answered this id or the entry was swept.
                if (p == null) {
                    // Lost the race to a faster TCP resolver — or the
                    // client has already gone. Costs bytes, not speed.
                    extras.incrementAndGet()
                    spreadGuard()
                    continue
                }
                t.wins.incrementAndGet()
                answered.incrementAndGet()
                spreadGuard()
                // A delivered answer also proves the relay works, so the unsendable run restarts.
                unsendable.set(0)
                resp[0] = (p.id shr 8).toByte(); resp[1] = p.id.toByte()
                runCatching {
                    s.send(DatagramPacket(resp, resp.size, p.from))
                }
            }
        } catch (_: Exception) {
            // Connection closed or broken; the socket is released below.
        } finally {
            runCatching { sock.close() }
            // Clear the field only if it still holds this socket; a newer connection may already
            // have replaced it, and that one must stay.
            if (t.sock === sock) t.sock = null
        }
    }
}
