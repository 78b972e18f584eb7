// Stand-in for the Fetch download library's core types that the app calls (fetch2core).
package com.tonyodev.fetch2core

/** A callback with one result. */
fun interface Func<R> {
    fun call(result: R)
}

/** One block of a download, handed to onStarted. */
class DownloadBlock(val downloadId: Int, val downloadedBytes: Long)
