/*
 * A Boolean callback that asks the activity's updateSheetsAllowed() each time it is invoked.
 */
package com.pelritix.vpn

internal class ReleaseTourGate(
private var receiver: MainActivity
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.updateSheetsAllowed()
}
