/*
 * RecyclerView that watches every touch for horizontal flings and reports them to an optional
 * Swipe listener, while still passing the touch on to normal scrolling and item handling.
 */
package com.branedor.common.utils

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class RView : RecyclerView {
    var listener: Swipe? = null
    private val gestureDetector = GestureDetector(context, GestureListener(object : Swipe {
        override fun onSwipeRight() {
            listener?.onSwipeRight()
        }

        override fun onSwipeLeft() {
            listener?.onSwipeLeft()
        }
    }))

    fun addSwipeListener(listener: Swipe) {
        this.listener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The detector only observes here: its result is ignored and super always gets the event,
        // so the list still receives every touch.
        gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
