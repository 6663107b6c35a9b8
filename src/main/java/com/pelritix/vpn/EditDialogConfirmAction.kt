package com.pelritix.vpn

import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * Bundles the edit dialog's views and shared state so confirming can call
 * MainActivity.confirmEditDialog as one no-argument callback.
 */
class EditDialogConfirmAction(
    @JvmField val activity: MainActivity,
    @JvmField val firstInput: EditText,
    @JvmField val secondInput: EditText,
    @JvmField val thirdInput: EditText,
    @JvmField val statusView: TextView,
    @JvmField val text: String,
    @JvmField val dialog: Dialog,
    @JvmField val items: List<*>,
    @JvmField val resultRef: Ref.ObjectRef<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.confirmEditDialog(activity, firstInput, secondInput, thirdInput, statusView, text, dialog, items, resultRef)
    }
}
