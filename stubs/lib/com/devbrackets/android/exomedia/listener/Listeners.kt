// Stand-in for ExoMedia 4.x's player listeners that the app implements.
package com.devbrackets.android.exomedia.listener

fun interface OnPreparedListener {
    fun onPrepared()
}

fun interface OnCompletionListener {
    fun onCompletion()
}

fun interface OnErrorListener {
    fun onError(e: Exception): Boolean
}

fun interface OnBufferUpdateListener {
    fun onBufferingUpdate(percent: Int)
}
