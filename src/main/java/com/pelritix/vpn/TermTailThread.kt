package com.pelritix.vpn

import android.widget.TextView

/**
 * Terminal tail: every 700 ms shows the latest connection log line, cut to
 * 110 chars, until [done] is set.
 */
internal class TermTailThread(
private var activity: MainActivity,
private var term: TextView
): Thread("vault-term-tail") {
    @Volatile var done = false

    override fun run() {
        var lastLine = ""
        while (!done) {
            // An interrupt ends the thread at once, even while done is still false.
            try { sleep(700) }
            catch (e: InterruptedException) { return }

            // While the log is empty, nothing is shown until the next tick.
            val raw = ConnectionLog.snapshot().lastOrNull() ?: continue
            val newLine = raw.take(110)
            // An unchanged line posts nothing to the UI thread.
            if (newLine == lastLine) continue
            lastLine = newLine
            activity.runOnUiThread {
                // Done is checked again here, so an update queued before stopping cannot overwrite
                // term.
                if (!done) term.text = newLine
            }
        }
    }
}
