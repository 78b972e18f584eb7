package com.branedor.camera

import com.branedor.stubs.StandInServer
import org.robolectric.shadows.ShadowLooper

/** Starts the server stand-in and points the app at it. */
fun startStandIn(): StandInServer = StandInServer().start().also { System.setProperty("branedor.server", it.url()) }

/** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
fun waitFor(condition: () -> Boolean) {
    for (i in 0..1000) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
