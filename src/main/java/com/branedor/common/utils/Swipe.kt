/*
 * Callback for handling right and left swipe gestures.
 */
package com.branedor.common.utils

interface Swipe {
    fun onSwipeRight()
    fun onSwipeLeft()
}
