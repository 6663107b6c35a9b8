/*
 * Polls the log feed every 750 ms for as long as the activity's logs screen is showing, and
 * redraws the log view with what it finds. Each tick reposts itself on refreshHandler and sends
 * one feed.poll() to the worker executor. The results come back on the UI thread, where the
 * runnable either rebuilds the whole log view or appends only the new lines, and then refreshes
 * the status text. Its state lives in Ref holders that it shares with the screen's other code.
 * Changes made there, such as pausing, a new filter or a new tab, are read on the next tick.
 */
package com.pelritix.vpn

import android.os.Handler
import android.widget.FrameLayout
import android.widget.ScrollView

internal class LogsRefresher(
private var polling: kotlin.jvm.internal.Ref.BooleanRef,
private var worker: java.util.concurrent.ExecutorService,
private var activity: MainActivity,
private var refreshHandler: Handler,
private var feed: LogFeed,
private var page: FrameLayout,
private var paused: kotlin.jvm.internal.Ref.BooleanRef,
private var events: android.widget.TextView,
private var needFull: kotlin.jvm.internal.Ref.BooleanRef,
private var selectedLogTab: kotlin.jvm.internal.Ref.ObjectRef<MainActivity.LogTab>,
private var selectedLevel: kotlin.jvm.internal.Ref.ObjectRef<LogSeverityFilter>,
private var followLatest: kotlin.jvm.internal.Ref.BooleanRef,
private var renderedCount: kotlin.jvm.internal.Ref.IntRef,
private var placeholderShown: kotlin.jvm.internal.Ref.BooleanRef,
private var scroll: ScrollView,
private var hScroll: android.widget.HorizontalScrollView,
private var updating: kotlin.jvm.internal.Ref.BooleanRef,
private var pendingNew: kotlin.jvm.internal.Ref.IntRef,
private var colors: LogColors,
private var wrapLines: kotlin.jvm.internal.Ref.BooleanRef,
private var jumpChip: android.widget.TextView,
private var flashHandler: Handler,
private var statusText: android.widget.TextView
) : Runnable {
override fun run() {
    // The polling flag lets only one poll be in flight at a time. A tick that finds the flag set
    // skips polling but still reposts itself below.
    if (!polling.element) {
        polling.element = true
        try {
            // The feed is polled on the worker and rendered on the UI thread.
            worker.execute {
                // A poll that throws is treated as having no new lines, so the refresh loop keeps
                // running.
                val newLines = runCatching { feed.poll() }.getOrDefault(emptyList())
                activity.runOnUiThread {
                    // The flag is cleared before the checks below, so a later tick can poll again
                    // even when this result is thrown away.
                    polling.element = false
                    // Nothing is drawn if the user has left the logs screen or the page is no
                    // longer attached.
                    if (!activity.showingLogs || activity.isFinishing || activity.isDestroyed || !page.isAttachedToWindow) return@runOnUiThread
                    if (!paused.element && !events.hasSelection()) {
                        // The full render is not given newLines; it rebuilds the view from the
                        // feed and the current tab and level filters.
                        if (needFull.element) {
                            // Render the whole list afresh.
                            openLogsScreenFullRender(
                                feed, selectedLogTab, selectedLevel, followLatest, renderedCount,
                                placeholderShown, scroll, hScroll, activity, updating, events,
                                pendingNew, colors, wrapLines, jumpChip
                            )
                            needFull.element = false
                        } else {
                            // Append only the newly polled lines.
                            openLogsScreenAppendRender(
                                selectedLogTab, followLatest, placeholderShown, renderedCount,
                                scroll, hScroll, updating, events, pendingNew, flashHandler,
                                selectedLevel, feed, activity, colors, wrapLines, jumpChip,
                                newLines
                            )
                        }
                    } else {
                        // Paused or text selected: render everything afresh on the next pass.
                        needFull.element = true
                    }
                    // Update the status line.
                    openLogsScreenUpdateStatus(feed, paused, activity, renderedCount, statusText)
                }
            }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // If the executor refuses the task, the flag is reset here, or it would block every
            // later tick.
            polling.element = false
        }
    }
    // The loop stops once showingLogs is false, and it must be posted again to restart.
    if (activity.showingLogs) refreshHandler.postDelayed(this, 750L)
}
}
