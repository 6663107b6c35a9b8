package com.pelritix.vpn

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * Bundles every view, counter and shared ref a scan needs into one no-argument callback. The Ref,
 * map, key set and IntArray fields are mutable containers, so changes made by startScan are seen
 * by any other callback holding the same instances.
 */
class ScanStartAction(
    @JvmField val firstCount: Ref.IntRef,
    @JvmField val firstState: Ref.ObjectRef<*>,
    @JvmField val activity: MainActivity,
    @JvmField val flag: Boolean,
    @JvmField val results: ConcurrentHashMap<*, *>,
    @JvmField val seenKeys: ConcurrentHashMap.KeySetView<*, *>,
    @JvmField val secondState: Ref.ObjectRef<*>,
    @JvmField val running: Ref.BooleanRef,
    @JvmField val firstList: LinearLayout,
    @JvmField val secondList: LinearLayout,
    @JvmField val thirdState: Ref.ObjectRef<*>,
    @JvmField val thirdList: LinearLayout,
    @JvmField val fourthState: Ref.ObjectRef<*>,
    @JvmField val statusText: TextView,
    @JvmField val detailText: TextView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val firstInput: EditText,
    @JvmField val secondInput: EditText,
    @JvmField val secondCount: Ref.IntRef,
    @JvmField val thirdCount: Ref.IntRef,
    @JvmField val fourthCount: Ref.IntRef,
    @JvmField val fifthState: Ref.ObjectRef<*>,
    @JvmField val fifthCount: Ref.IntRef,
    @JvmField val sixthState: Ref.ObjectRef<*>,
    @JvmField val startTime: Ref.LongRef,
    @JvmField val thirdText: TextView,
    @JvmField val fourthText: TextView,
    @JvmField val counters: IntArray,
    @JvmField val sixthCount: Ref.IntRef,
    @JvmField val fifthText: TextView
) : Function0<Any?> {

    override fun invoke(): Any? {
        return MainActivity.startScan(firstCount, firstState, activity, flag, results, seenKeys, secondState, running, firstList, secondList, thirdState, thirdList, fourthState, statusText, detailText, progressBar, firstInput, secondInput, secondCount, thirdCount, fourthCount, fifthState, fifthCount, sixthState, startTime, thirdText, fourthText, counters, sixthCount, fifthText)
    }
}
