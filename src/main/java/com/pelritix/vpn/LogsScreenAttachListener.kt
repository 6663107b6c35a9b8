/*
 * Ties live log refreshing to the logs view's attachment: attaching applies the live indicator
 * state and refreshes at once, while detaching cancels pending refresh and flash work, the pulse
 * animation and the worker.
 */
package com.pelritix.vpn

import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import android.widget.TextView
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

/**
 * Starts live log refreshing while the logs view is attached and stops all work once it is detached.
 */
class LogsScreenAttachListener internal constructor(
    @JvmField internal val refresh: LogsRefresher,
    @JvmField internal val liveDot: View,
    @JvmField internal val paused: Ref.BooleanRef,
    @JvmField internal val activity: MainActivity,
    @JvmField internal val pulse: ObjectAnimator,
    @JvmField internal val feed: LogFeed,
    @JvmField internal val renderedCount: Ref.IntRef,
    @JvmField internal val statusText: TextView,
    @JvmField internal val refreshHandler: Handler,
    @JvmField internal val flashHandler: Handler,
    @JvmField internal val worker: ExecutorService
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        MainActivity.openLogsScreenApplyLiveState(liveDot, paused, activity, pulse, feed, renderedCount, statusText)
        refresh.run()
    }

    override fun onViewDetachedFromWindow(view: View) {
        refreshHandler.removeCallbacks(refresh)
        // A null token clears every pending callback and message on flashHandler.
        flashHandler.removeCallbacksAndMessages(null)
        pulse.cancel()
        // shutdownNow interrupts running tasks and drops queued ones, and the executor then
        // rejects new work, even after the view is attached again.
        worker.shutdownNow()
    }
}
