package com.pelritix.vpn

import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

// Animations for the Orbit surfaces.

/** Shrinks slightly when pressed; springs back when released. */
fun View.orbitPressFeedback(pressedScale: Float = 0.97f) {
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN ->
                v.animate().scaleX(pressedScale).scaleY(pressedScale)
                    .setDuration(90).setInterpolator(DecelerateInterpolator()).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                v.animate().scaleX(1f).scaleY(1f)
                    .setDuration(260).setInterpolator(OvershootInterpolator(2.2f)).start()
        }
        // Returning false leaves the event unconsumed, so click handling and pressed state still
        // work.
        false
    }
}

const val ORBIT_LAND_DELAY_MS = 560L

/**
 * On first opening, the card glides softly up from below into view; each [index] step delays 70 ms.
 */
fun View.orbitEnter(index: Int, riseDp: Float = 14f) {
    // Start values are set before animating so the view begins invisible and shifted down, then
    // rises into place.
    alpha = 0f
    translationY = riseDp * resources.displayMetrics.density
    // Each index step adds 70 ms of delay, so index 3 starts after 210 ms and finishes at 630 ms.
    animate()
        .alpha(1f)
        .translationY(0f)
        .setStartDelay(index * 70L)
        .setDuration(420)
        .setInterpolator(DecelerateInterpolator(1.6f))
        .start()
}
