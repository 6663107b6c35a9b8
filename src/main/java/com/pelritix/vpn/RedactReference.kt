/*
 * Function1 form of LogRedactor.redact, mapping each log line through the given redactor.
 */
package com.pelritix.vpn

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [LogRedactor.redact], applied to each log line.
 */
internal class RedactReference(receiver: Any) : FunctionReferenceImpl(1, receiver, LogRedactor::class.java, "redact", "redact(Ljava/lang/String;)Ljava/lang/String;", 0), Function1<String, Any?> {
    override fun invoke(line: String): String {
        // A receiver that is not a LogRedactor throws ClassCastException here.
        return (this.receiver as LogRedactor).redact(line)
    }
}
