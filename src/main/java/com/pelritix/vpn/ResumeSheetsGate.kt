/*
 * Zero-argument function that returns the bound MainActivity's updateSheetsAllowed result, for use
 * on resume.
 */
package com.pelritix.vpn

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [MainActivity.updateSheetsAllowed] used when the activity resumes.
 */
internal class ResumeSheetsGate(receiver: Any) : FunctionReferenceImpl(0, receiver, MainActivity::class.java, "updateSheetsAllowed", "updateSheetsAllowed()Z", 0), Function0<Any?> {
    override fun invoke(): Boolean {
        // Calls updateSheetsAllowed anew on every invocation, and nothing is cached here.
        return (this.receiver as MainActivity).updateSheetsAllowed()
    }
}
