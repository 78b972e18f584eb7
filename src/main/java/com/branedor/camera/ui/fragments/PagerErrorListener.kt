/*
 * Video error listener that prints the exception and writes a debug log line. Returning true
 * reports the error as handled.
 */
package com.branedor.camera.ui.fragments

import android.util.Log
import com.devbrackets.android.exomedia.listener.OnErrorListener

object PagerErrorListener : OnErrorListener {
    override fun onError(e: Exception): Boolean {
        e.printStackTrace()
        Log.d("!!", "!!!!!!! error");
        return true
    }

}
