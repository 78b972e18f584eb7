/*
 * Touch listener that feeds each event to a gesture detector and turns horizontal flings into
 * onSwipeLeft and onSwipeRight, which subclasses override; the defaults do nothing.
 */
package com.branedor.common.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class OnSwipeTouchListener (context: Context?) : View.OnTouchListener,
    Swipe {
    /**
     * The inner Swipe forwards to this object's own methods, so subclass overrides receive the
     * calls.
     */
    private val gestureDetector: GestureDetector = GestureDetector(context, GestureListener(object : Swipe {
        override fun onSwipeLeft() {
            this@OnSwipeTouchListener.onSwipeLeft()
        }

        override fun onSwipeRight() {
            this@OnSwipeTouchListener.onSwipeRight()
        }
    }))

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    override fun onSwipeLeft() {
        // Intencionalmente vacío: Los usuarios deberán implementar esto.
    }

    override fun onSwipeRight() {
        // Intencionalmente vacío: Los usuarios deberán implementar esto.
    }
}
