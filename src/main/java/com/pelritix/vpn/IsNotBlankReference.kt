/*
 * Function1 form of isNotBlank, used for filtering log lines.
 */
package com.pelritix.vpn

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to String.isNotBlank, used to filter log lines.
 */
internal object IsNotBlankReference : FunctionReferenceImpl(1, Class.forName("kotlin.text.StringsKt"), "isNotBlank", "isNotBlank(Ljava/lang/CharSequence;)Z", 1), Function1<String, Any?> {
    override fun invoke(line: String): Boolean {
        // Blank means empty or only whitespace, so "" and "  " both give false.
        return !line.isBlank()
    }
}
