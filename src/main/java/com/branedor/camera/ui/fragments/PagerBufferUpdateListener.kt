/*
 * ExoMedia buffer listener that ignores every buffering percentage it receives.
 */
package com.branedor.camera.ui.fragments

import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener

object PagerBufferUpdateListener : OnBufferUpdateListener {
    override fun onBufferingUpdate(percent: Int) {
    }

}
