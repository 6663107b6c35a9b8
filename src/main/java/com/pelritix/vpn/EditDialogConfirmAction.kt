/*
 * Passes an edit dialog's inputs, status view, mode key, dialog, resolver list and result box to
 * MainActivity.confirmEditDialog when invoked.
 */
package com.pelritix.vpn

import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class EditDialogConfirmAction(
    @JvmField val activity: MainActivity,
    @JvmField val nameInput: EditText,
    @JvmField val domainInput: EditText,
    @JvmField val keyInput: EditText,
    @JvmField val statusView: TextView,
    @JvmField val modeKey: String,
    @JvmField val dialog: Dialog,
    @JvmField val resolvers: List<*>,
    @JvmField val result: Ref.ObjectRef<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The input views are captured, not their text, so their contents are current when this
        // runs.
        return MainActivity.confirmEditDialog(activity, nameInput, domainInput, keyInput, statusView, modeKey, dialog, resolvers, result)
    }
}
