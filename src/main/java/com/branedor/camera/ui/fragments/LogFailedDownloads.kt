/*
 * Logs a list of failed download requests with their errors at debug level.
 */
package com.branedor.camera.ui.fragments

import android.util.Log
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Func

internal object LogFailedDownloads : Func<List<Pair<Request, Error>>> {
    override fun call(it: List<Pair<Request, Error>>) {
        Log.d("!!!", it.toString())
    }
}
