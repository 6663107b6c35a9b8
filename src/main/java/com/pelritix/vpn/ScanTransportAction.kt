package com.pelritix.vpn

import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * Each instance fixes one DnsProTuning transport; the running flag, saved count and selected
 * transport refs are shared, so updates reach every holder.
 */
class ScanTransportAction(
    @JvmField val running: Ref.BooleanRef,
    @JvmField val statusText: TextView,
    @JvmField val activity: MainActivity,
    @JvmField val transport: DnsProTuning.Transport,
    @JvmField val savedCount: Ref.IntRef,
    @JvmField val selectedTransport: Ref.ObjectRef<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.onDnsTuningTransport(running, statusText, activity, transport, savedCount, selectedTransport)
    }
}
