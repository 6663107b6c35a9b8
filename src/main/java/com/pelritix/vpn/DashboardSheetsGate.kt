package com.pelritix.vpn

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MainActivity.updateSheetsAllowed] used while building the main UI.
 */
internal class DashboardSheetsGate(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "updateSheetsAllowed", "updateSheetsAllowed()Z", 0), Function0<Any?> {
    /**
     * The receiver must be a MainActivity; any other object makes this cast throw.
     */
    override fun invoke(): Boolean {
        return (this.receiver as MainActivity).updateSheetsAllowed()
    }
}
