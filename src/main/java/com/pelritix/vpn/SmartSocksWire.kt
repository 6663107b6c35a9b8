/*
 * Encodes and decodes SOCKS5 messages without authentication. The client side sends a greeting,
 * builds CONNECT or UDP ASSOCIATE requests and reads the server's reply. The server side accepts a
 * greeting, reads a request's address and writes a reply. Stream reads go through readExact, which
 * turns a short read or an IOException into null, so callers test for null or -1 instead of
 * catching. UDP datagrams are wrapped by udpHeader and unwrapped by parseUdp using the same RSV,
 * FRAG, ATYP, address and port layout, while skipAddress reports failure by throwing.
 */
package com.pelritix.vpn

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object SmartSocksWire {
    const val VERSION = 0x05
    const val METHOD_NONE = 0x00
    const val METHOD_NONE_ACCEPTABLE = 0xff

    const val CMD_CONNECT = 0x01
    const val CMD_UDP_ASSOCIATE = 0x03

    const val ATYP_IPV4 = 0x01
    const val ATYP_DOMAIN = 0x03
    const val ATYP_IPV6 = 0x04

    const val REP_SUCCESS = 0x00
    const val REP_GENERAL_FAILURE = 0x01
    const val REP_ADDRESS_NOT_SUPPORTED = 0x08
    const val REP_COMMAND_NOT_SUPPORTED = 0x07

    sealed class Target {
        /**
         * equals and hashCode are overridden because a data class compares ByteArray fields by
         * identity, so two targets with equal bytes would otherwise differ.
         */
        data class Ipv4(val bytes: ByteArray) : Target() {
            override fun equals(other: Any?): Boolean {
                return other is Ipv4 && bytes.contentEquals(other.bytes)
            }

            override fun hashCode(): Int {
                return bytes.contentHashCode()
            }
        }

        data class Ipv6(val bytes: ByteArray) : Target() {
            override fun equals(other: Any?): Boolean {
                return other is Ipv6 && bytes.contentEquals(other.bytes)
            }

            override fun hashCode(): Int {
                return bytes.contentHashCode()
            }
        }

        data class Domain(val name: String) : Target()
    }

    /**
     * Equality and hashing compare the contents of address and payload rather than the array
     * references.
     */
    data class Udp(
        val address: ByteArray,
        val port: Int,
        val payload: ByteArray
    ) {
        override fun equals(other: Any?): Boolean {
            if (other !is Udp) return false
            return address.contentEquals(other.address) &&
                port == other.port &&
                payload.contentEquals(other.payload)
        }

        override fun hashCode(): Int {
            var result = address.contentHashCode()
            result = 31 * result + port
            result = 31 * result + payload.contentHashCode()
            return result
        }
    }

    fun ipv4Bytes(text: String): ByteArray? {
        val parts = text.split('.')
        if (parts.size != 4) return null
        val out = ByteArray(4)
        for (i in 0 until 4) {
            val part = parts[i]
            // The digit check rejects forms such as "+1" that toIntOrNull alone would accept.
            if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            out[i] = value.toByte()
        }
        return out
    }

    fun ipv4Text(bytes: ByteArray): String? {
        if (bytes.size != 4) return null
        return buildString {
            for (i in 0 until 4) {
                if (i > 0) append('.')
                // Masking undoes the signed byte, so a stored -56 prints as 200.
                append(bytes[i].toInt() and 0xff)
            }
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value; bytes 1F 90 give 8080, and index + 1 must be
     * inside the array.
     */
    fun u16(bytes: ByteArray, index: Int): Int {
        return ((bytes[index].toInt() and 0xff) shl 8) or (bytes[index + 1].toInt() and 0xff)
    }

    /**
     * Big-endian with only the low 16 bits kept: 8080 gives 1F 90, and 65536 encodes as 00 00.
     */
    fun portBytes(port: Int): ByteArray {
        return byteArrayOf(
            ((port shr 8) and 0xff).toByte(),
            (port and 0xff).toByte()
        )
    }

    /**
     * Loops because a single read may return fewer bytes than asked for; end of stream or an
     * IOException yields null, and a count of zero or less returns an empty array without reading.
     */
    fun readExact(input: InputStream, count: Int): ByteArray? {
        if (count <= 0) return ByteArray(0)
        val out = ByteArray(count)
        var offset = 0
        while (offset < count) {
            val read = try {
                input.read(out, offset, count - offset)
            } catch (_: IOException) {
                return null
            }
            if (read <= 0) return null
            offset += read
        }
        return out
    }

    /**
     * Version 5, one method offered, and that method is no authentication.
     */
    fun greet(): ByteArray {
        return byteArrayOf(VERSION.toByte(), 1, METHOD_NONE.toByte())
    }

    /**
     * Returns false on a wrong version, an empty method list, a short read or a failed write; it
     * always answers with no authentication without checking which methods the client listed.
     */
    fun acceptGreeting(input: InputStream, output: OutputStream): Boolean {
        val greeting = readExact(input, 2) ?: return false
        if (greeting[0].toInt() and 0xff != VERSION) return false
        var methodsLeft = greeting[1].toInt() and 0xff
        if (methodsLeft == 0) return false
        // The method list must be consumed so the next read begins at the request header.
        if (readExact(input, methodsLeft) == null) return false
        return try {
            output.write(byteArrayOf(VERSION.toByte(), METHOD_NONE.toByte()))
            output.flush()
            true
        } catch (_: IOException) {
            false
        }
    }

    /**
     * An IPv4 literal gives a 10-byte request; any other host, including IPv6 text, is sent as a
     * domain, so "example.com" (11 bytes) gives 5 + 11 + 2 = 18 bytes.
     */
    fun request(command: Int, host: String, port: Int): ByteArray {
        ipv4Bytes(host)?.let { ipv4 ->
            return byteArrayOf(
                VERSION.toByte(),
                command.toByte(),
                0,
                ATYP_IPV4.toByte(),
                ipv4[0],
                ipv4[1],
                ipv4[2],
                ipv4[3],
                portBytes(port)[0],
                portBytes(port)[1]
            )
        }

        val domain = host.toByteArray(Charsets.US_ASCII)
        // The domain length travels in one byte, so longer names throw IllegalArgumentException.
        require(domain.size <= 255) { "domain too long for SOCKS5: ${domain.size}" }
        return byteArrayOf(
            VERSION.toByte(),
            command.toByte(),
            0,
            ATYP_DOMAIN.toByte(),
            domain.size.toByte()
        ) + domain + portBytes(port)
    }

    fun requestConnect(host: String, port: Int): ByteArray {
        return request(CMD_CONNECT, host, port)
    }

    fun requestUdpAssociate(clientHost: String = "0.0.0.0", clientPort: Int = 0): ByteArray {
        return request(CMD_UDP_ASSOCIATE, clientHost, clientPort)
    }

    /**
     * Takes raw address bytes instead of text, so no parsing or domain fallback happens.
     */
    fun requestIpv4(command: Int, address: ByteArray, port: Int): ByteArray {
        require(address.size == 4) { "ipv4 address must be 4 bytes, was ${address.size}" }
        return byteArrayOf(
            VERSION.toByte(),
            command.toByte(),
            0,
            ATYP_IPV4.toByte(),
            address[0],
            address[1],
            address[2],
            address[3],
            portBytes(port)[0],
            portBytes(port)[1]
        )
    }

    /**
     * The reply always carries ATYP IPv4; a boundHost that is not dotted IPv4 is sent as 0.0.0.0.
     */
    fun reply(code: Int = REP_SUCCESS, boundHost: String = "0.0.0.0", boundPort: Int = 0): ByteArray {
        val bytes = ipv4Bytes(boundHost) ?: byteArrayOf(0, 0, 0, 0)
        return byteArrayOf(
            VERSION.toByte(),
            code.toByte(),
            0,
            ATYP_IPV4.toByte(),
            bytes[0],
            bytes[1],
            bytes[2],
            bytes[3],
            portBytes(boundPort)[0],
            portBytes(boundPort)[1]
        )
    }

    /**
     * Reads only the address after the ATYP byte, leaving the port in the stream; an empty domain
     * or an unknown type gives null.
     */
    fun readAddress(input: InputStream, addressType: Int): Target? {
        return when (addressType) {
            ATYP_IPV4 -> {
                val bytes = readExact(input, 4) ?: return null
                Target.Ipv4(bytes)
            }

            ATYP_IPV6 -> {
                val bytes = readExact(input, 16) ?: return null
                Target.Ipv6(bytes)
            }

            ATYP_DOMAIN -> {
                val lengthBytes = readExact(input, 1) ?: return null
                val length = lengthBytes[0].toInt() and 0xff
                if (length == 0) return null
                val domainBytes = readExact(input, length) ?: return null
                Target.Domain(String(domainBytes, Charsets.US_ASCII))
            }

            else -> null
        }
    }

    /**
     * Returns the REP code, or -1 on a bad version, an unknown ATYP or a short read; on success
     * the stream is left just past the reply's port.
     */
    fun readReply(input: InputStream): Int {
        val head = readExact(input, 4) ?: return -1
        if (head[0].toInt() and 0xff != VERSION) return -1
        val rep = head[1].toInt() and 0xff
        // Consume the bound address and port that follow the reply header
        when (head[3].toInt() and 0xff) {
            // 6 is four address bytes plus two port bytes, and 18 is sixteen plus two.
            ATYP_IPV4 -> if (readExact(input, 6) == null) return -1
            ATYP_IPV6 -> if (readExact(input, 18) == null) return -1
            ATYP_DOMAIN -> {
                val lengthBytes = readExact(input, 1) ?: return -1
                val length = lengthBytes[0].toInt() and 0xff
                // The length byte covers only the name, so the two port bytes are added.
                if (readExact(input, length + 2) == null) return -1
            }

            else -> return -1
        }
        return rep
    }

    @Throws(IOException::class)
    fun udpHeader(address: ByteArray, port: Int, payload: ByteArray): ByteArray {
        require(address.size == 4 || address.size == 16) {
            "udp address must be 4 or 16 bytes, was ${address.size}"
        }
        val atyp = if (address.size == 4) ATYP_IPV4 else ATYP_IPV6
        val out = ByteArrayOutputStream(4 + address.size + 2 + payload.size)
        // RSV (2 bytes), FRAG (1 byte), ATYP
        out.write(0)
        out.write(0)
        out.write(0)
        out.write(atyp)
        out.write(address)
        out.write(portBytes(port))
        out.write(payload)
        return out.toByteArray()
    }

    /**
     * Returns null unless RSV and FRAG are all zero and ATYP is IPv4 or IPv6; a 14-byte IPv4
     * datagram yields a 4-byte payload.
     */
    fun parseUdp(datagram: ByteArray): Udp? {
        if (datagram.size < 10) return null
        if (datagram[0].toInt() and 0xff != 0) return null
        if (datagram[1].toInt() and 0xff != 0) return null
        if (datagram[2].toInt() and 0xff != 0) return null

        when (datagram[3].toInt() and 0xff) {
            ATYP_IPV4 -> {
                val address = datagram.copyOfRange(4, 8)
                val port = u16(datagram, 8)
                return Udp(address, port, datagram.copyOfRange(10, datagram.size))
            }

            ATYP_IPV6 -> {
                // The IPv6 header needs 22 bytes, more than the 10 checked above.
                if (datagram.size < 22) return null
                val address = datagram.copyOfRange(4, 20)
                val port = u16(datagram, 20)
                return Udp(address, port, datagram.copyOfRange(22, datagram.size))
            }

            else -> return null
        }
    }

    @Throws(IOException::class)
    fun skipAddress(input: DataInputStream) {
        val addressType = input.readUnsignedByte()
        when (addressType) {
            ATYP_IPV4 -> input.readFully(ByteArray(6))
            ATYP_IPV6 -> input.readFully(ByteArray(18))
            ATYP_DOMAIN -> {
                val length = input.readUnsignedByte()
                input.readFully(ByteArray(length + 2))
            }

            else -> throw IOException("unsupported SOCKS5 ATYP: $addressType")
        }
    }
}
