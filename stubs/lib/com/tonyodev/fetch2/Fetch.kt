// Stand-in for the Fetch download library (fetch2): the members that the app calls, downloading
// for real through okhttp, a few at a time, into the files that the requests name. Listeners are
// told on the main thread.
package com.tonyodev.fetch2

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.OkHttpClient

enum class NetworkType { ALL, WIFI_ONLY }

enum class Priority { LOW, NORMAL, HIGH }

enum class Status { QUEUED, DOWNLOADING, COMPLETED, FAILED, REMOVED }

enum class Error { NONE, REQUEST_NOT_SUCCESSFUL, UNKNOWN }

/** What to download, and the file it goes to. */
open class Request(val url: String, val fileUri: Uri) {
    var networkType = NetworkType.ALL
    var priority = Priority.NORMAL
    var groupId = 0
    val id = (url + fileUri).hashCode()
}

/** A request as it is being downloaded. */
class Download(val request: Request) {
    val id get() = request.id
    val url get() = request.url
    val fileUri get() = request.fileUri
    val group get() = request.groupId
    var status = Status.QUEUED
    var error = Error.NONE
}

/** The downloads of one group, as they were when the group was handed on. */
class FetchGroup(val id: Int, downloads: List<Download>) {
    val downloads = downloads.map { now -> Download(now.request).also { it.status = now.status; it.error = now.error } }
    val downloadingDownloads get() = downloads.filter { it.status == Status.QUEUED || it.status == Status.DOWNLOADING }
    val completedDownloads get() = downloads.filter { it.status == Status.COMPLETED }
}

interface FetchListener {
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
}

open class AbstractFetchListener : FetchListener {
    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
    override fun onCompleted(download: Download) {}
    override fun onError(download: Download, error: Error, throwable: Throwable?) {}
}

/** A listener that is also told which group each download belongs to. */
open class AbstractFetchGroupListener : AbstractFetchListener() {
    open fun onCompleted(groupId: Int, download: Download, fetchGroup: FetchGroup) {}
    open fun onError(groupId: Int, download: Download, error: Error, throwable: Throwable?, fetchGroup: FetchGroup) {}
}

class FetchConfiguration private constructor(val context: Context, val concurrentLimit: Int) {
    class Builder(private val context: Context) {
        private var concurrentLimit = 1
        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit }
        fun build() = FetchConfiguration(context, concurrentLimit)
    }
}

class Fetch private constructor(configuration: FetchConfiguration) {
    private val executor: ExecutorService = Executors.newFixedThreadPool(configuration.concurrentLimit)
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<FetchListener>()
    private val downloads = mutableListOf<Download>()

    fun addListener(listener: FetchListener) = apply { listeners += listener }

    fun removeListener(listener: FetchListener) = apply { listeners -= listener }

    fun enqueue(request: Request, func: Func<Request>? = null) = apply {
        start(request)
        func?.let { main.post { it.call(request) } }
    }

    fun enqueue(requests: List<Request>, func: Func<List<Pair<Request, Error>>>? = null) = apply {
        requests.forEach(::start)
        // Each request is paired with Error.NONE here, whereas Fetch pairs each request with
        // whatever error it met while being enqueued.
        func?.let { main.post { it.call(requests.map { r -> r to Error.NONE }) } }
    }

    fun removeAll() = apply { synchronized(downloads) { downloads.forEach { it.status = Status.REMOVED }; downloads.clear() } }

    fun removeAllWithStatus(status: Status) = apply { synchronized(downloads) { downloads.removeAll { it.status == status } } }

    fun close() = executor.shutdown()

    /**
     * Network type and priority are stored on the request but never change when or whether a
     * download runs here, whereas Fetch holds a WIFI_ONLY download until Wi-Fi is available and
     * orders its queue by priority.
     */
    private fun start(request: Request) {
        val download = Download(request)
        synchronized(downloads) { downloads += download }
        executor.execute {
            if (download.status == Status.REMOVED) return@execute
            download.status = Status.DOWNLOADING
            // onStarted gets an empty block list and a total of 1 here, whereas Fetch passes the
            // download's actual blocks and their count.
            main.post { listeners.toList().forEach { it.onStarted(download, emptyList(), 1) } }
            val failure = try {
                client.newCall(okhttp3.Request.Builder().url(request.url).build()).execute().use { response ->
                    if (!response.isSuccessful) Error.REQUEST_NOT_SUCCESSFUL to null
                    else {
                        File(request.fileUri.path!!).apply { parentFile?.mkdirs() }.outputStream().use { response.body!!.byteStream().copyTo(it) }
                        null
                    }
                }
            } catch (e: Exception) {
                Error.UNKNOWN to e
            }
            download.status = if (failure == null) Status.COMPLETED else Status.FAILED
            download.error = failure?.first ?: Error.NONE
            main.post { tell(download, failure) }
        }
    }

    private fun tell(download: Download, failure: Pair<Error, Exception?>?) {
        val group = FetchGroup(download.group, synchronized(downloads) { downloads.filter { it.group == download.group } })
        listeners.toList().forEach { listener ->
            if (failure == null) {
                listener.onCompleted(download)
                (listener as? AbstractFetchGroupListener)?.onCompleted(download.group, download, group)
            } else {
                listener.onError(download, failure.first, failure.second)
                (listener as? AbstractFetchGroupListener)?.onError(download.group, download, failure.first, failure.second, group)
            }
        }
    }

    companion object {
        fun getInstance(configuration: FetchConfiguration) = Fetch(configuration)
    }
}
