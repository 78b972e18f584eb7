/*
 * Prints the stack trace of any Throwable it receives; null is ignored.
 */
package com.branedor.camera.ui.fragments

import io.reactivex.functions.Consumer

internal object PrintStackTraceConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        t?.printStackTrace()
    }
}
