/*
 * Filters the split-tunnel app list as the user types. Each edit stores the lowercased query in
 * the shared holder and applies it to appList again.
 */
package com.pelritix.vpn

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

internal class SplitAppsFilterWatcher(
private var query: kotlin.jvm.internal.Ref.ObjectRef<String>,
private var appList: LinearLayout
) : TextWatcher {
override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    // Null text becomes an empty query, and the filter is still applied.
    query.element = s?.toString()?.lowercase().orEmpty()
    openSplitTunnelAppsScreenApplyFilter(appList, query)
}
override fun afterTextChanged(s: Editable?) {}
}
