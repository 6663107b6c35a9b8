package com.pelritix.vpn

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Liaison SOCKS5 (RFC 1928) vers le tunnel local, avec auth user/pass (RFC 1929, méthode 0x02)
 * lorsqu'un utilisateur est fourni.
 */
class SocksUpstream(
    private val tunnelPort: Int,
    private val user: String,
    private val pass: String,
) : DnsProUpstream {

    private val withAuth get() = user.isNotEmpty()

    private fun greeting() =
        if (withAuth)
            // 2 méthodes : NO_AUTH(0x00) + user/pass(0x02)
            byteArrayOf(0x05, 0x02, 0x00, 0x02)
        // Méthode unique annoncée : non authentifié
        else byteArrayOf(0x05, 0x01, 0x00)

    override fun validate(): Boolean {
        // Valide dès qu'une des cibles de test est joignable à travers le tunnel.
        for ((target, port) in DnsProUpstream.VALIDATE_TARGETS) {
            val c = openWith(target, port, hsMs = 20_000) ?: continue
            c.close()
            return true
        }
        return false
    }

    override fun open(host: String, port: Int): DnsProUpstream.Conn? = openWith(host, port, hsMs = 60_000)

    /** Connect + greeting + (auth) + CONNECT vers (host,port). null si KO. Poignée ≤ hsMs. */
    private fun openWith(host: String, port: Int, hsMs: Int): DnsProUpstream.Conn? {
        val s = Socket()
        return try {
            s.connect(InetSocketAddress("127.0.0.1", tunnelPort), 5000)
            s.tcpNoDelay = true
            s.soTimeout = hsMs
            val rIn = DataInputStream(s.getInputStream())
            val out = s.getOutputStream()
            out.write(greeting()); out.flush()
            if (rIn.readUnsignedByte() != 0x05) throw java.io.IOException("not SOCKS5")
            when (rIn.readUnsignedByte()) {
                0x02 -> {
                    val u = user.toByteArray(); val p = pass.toByteArray()
                    out.write(byteArrayOf(0x01, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p)
                    out.flush()
                    if (rIn.readUnsignedByte() != 0x01 || rIn.readUnsignedByte() != 0x00)
                        throw java.io.IOException("login refused")
                }
                0x00 -> Unit
                else -> throw java.io.IOException("no acceptable method")
            }
            out.write(connectRequest(host, port)); out.flush()
            val rep = ByteArray(4); rIn.readFully(rep)
            if (rep[1].toInt() != 0x00) throw java.io.IOException("connect refused")
            // Saute l'adresse liée du reply selon l'atyp (+ 2 octets de port)
            when (rep[3].toInt()) {
                0x03 -> rIn.readFully(ByteArray(rIn.readUnsignedByte() + 2))
                0x04 -> rIn.readFully(ByteArray(18))
                0x01 -> rIn.readFully(ByteArray(6))
                else -> throw java.io.IOException("bad reply")
            }
            // Plus de timeout de lecture une fois le tunnel établi
            s.soTimeout = 0
            DnsProUpstream.Conn(rIn, out) { s.close() }
        } catch (e: Exception) {
            runCatching { s.close() }; null
        }
    }

    /** Vérifie que le tunnel local répond bien en SOCKS5 dans le délai donné. */
    override fun probe(timeoutMs: Int): Boolean = try {
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", tunnelPort), 1500)
            s.soTimeout = timeoutMs
            val o = s.getOutputStream()
            o.write(greeting()); o.flush()
            val b = ByteArray(2); var n = 0
            while (n < 2) { val r = s.getInputStream().read(b, n, 2 - n); if (r < 0) break; n += r }
            n == 2 && b[0] == 0x05.toByte()
        }
    } catch (e: Exception) {
        false
    }

    private fun connectRequest(host: String, port: Int): ByteArray {
        val addr = when {
            DnsProTuning.isIpv4(host) -> byteArrayOf(0x01) + host.split('.').map { it.toInt().toByte() }.toByteArray()
            // IPv6
            host.contains(':') -> byteArrayOf(0x04) + java.net.InetAddress.getByName(host).address
            else -> {
                val h = host.toByteArray(Charsets.US_ASCII)
                byteArrayOf(0x03, h.size.toByte()) + h
            }
        }
        return byteArrayOf(0x05, 0x01, 0x00) + addr + byteArrayOf((port shr 8).toByte(), port.toByte())
    }
}
