package com.pelritix.vpn

import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.ClosedChannelException

/** Classifies network failures into [NetError] categories. */
object NetErrors {

    /**
     * Walks at most four levels of the cause chain.
     * TIMEOUT = the exchange went silent or the connect timed out.
     * FATAL   = hard rejection (refused / unreachable / closed / other socket failure).
     * OTHER   = no recognised network failure in the chain.
     */
    fun classify(e: Throwable): NetError {
        var cur: Throwable? = e
        var depth = 0
        // Checks e plus at most three causes, so a cyclic cause chain still ends.
        while (cur != null && depth < 4) {
            // A null message becomes empty, so a ConnectException or SocketException without text
            // counts as FATAL.
            val msg = (cur.message ?: "").lowercase()
            // ConnectException, NoRouteToHostException and PortUnreachableException are
            // SocketException subclasses; they must stay above the SocketException branch to keep
            // their own rules.
            when (cur) {
                is SocketTimeoutException -> return NetError.TIMEOUT
                is ConnectException ->
                    return if (msg.contains("timed out")) NetError.TIMEOUT
                           else NetError.FATAL
                is NoRouteToHostException -> return NetError.FATAL
                is PortUnreachableException -> return NetError.FATAL
                is UnknownHostException -> return NetError.FATAL
                is EOFException -> return NetError.FATAL
                is ClosedChannelException -> return NetError.FATAL
                is SocketException ->
                    return if (msg.contains("timed out")) NetError.TIMEOUT
                           else NetError.FATAL
            }
            cur = cur.cause
            depth++
        }
        return NetError.OTHER
    }
}
