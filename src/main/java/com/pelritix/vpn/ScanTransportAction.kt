package com.pelritix.vpn

import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * Each instance fixes one DnsProTuning transport; the done flag, count and state refs are shared,
 * so updates reach every holder.
 */
class ScanTransportAction(
    @JvmField val done: Ref.BooleanRef,
    @JvmField val statusText: TextView,
    @JvmField val activity: MainActivity,
    @JvmField val transport: DnsProTuning.Transport,
    @JvmField val count: Ref.IntRef,
    @JvmField val state: Ref.ObjectRef<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.onDnsTuningTransport(done, statusText, activity, transport, count, state)
    }
}
