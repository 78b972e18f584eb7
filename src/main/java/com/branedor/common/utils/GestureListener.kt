/*
 * Turns fling gestures into left or right swipe callbacks on a Swipe listener.
 */
package com.branedor.common.utils

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

class GestureListener(private val swipeListener: Swipe) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val diffY = e2.y - e1.y
        val diffX = e2.x - e1.x
        // A vertical drift over 120 pixels rejects the fling; e.g. moving 300 right and 130 down
        // reports nothing.
        if (abs(diffY) > 120) return false
        return if (abs(diffX) > abs(diffY) &&
                abs(diffX) > SWIPE_DISTANCE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
            if (diffX > 0) {
                swipeListener.onSwipeRight()
            } else {
                swipeListener.onSwipeLeft()
            }
            true
        } else false
    }

    /**
     * Returning true from onDown lets the detector go on to see the fling.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    companion object {
        private const val SWIPE_DISTANCE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }

}
