package com.branedor.common.rest

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class ProgressRequestBody(
    private val mFile: File,
    private val mListener: UploadCallbacks
) : RequestBody() {

    private var mPath: String? = null

    override fun contentType(): MediaType? = "image/*".toMediaTypeOrNull()!!

    @Throws(IOException::class)
    override fun contentLength(): Long {
        // Reports the file size so the request can declare its length up front.
        return mFile.length()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val fileLength = mFile.length()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val inStream = FileInputStream(mFile)
        var uploaded: Long = 0
        val handler = Handler(Looper.getMainLooper())
        try {
            var read = inStream.read(buffer)
            while (read != -1) {
                // Progress is posted before the chunk is counted, so values lag one chunk behind:
                // a 5000-byte file gives 0, 40 and 81 if each read fills the buffer.
                handler.post(ProgressUpdater(uploaded, fileLength))
                uploaded += read.toLong()
                sink.write(buffer, 0, read)
                read = inStream.read(buffer)
            }
        } finally {
            // Runs even if a write throws. Success means every byte was counted, so an empty file
            // posts no progress and reports finish.
            handler.post(ResultUpdater(uploaded == fileLength))
            inStream.close()
        }
    }

    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
        fun onError()
        fun onFinish()
    }

    private inner class ProgressUpdater internal constructor(
        private val mUploaded: Long,
        private val mTotal: Long
    ) : Runnable {
        override fun run() {
            mListener.onProgressUpdate((100 * mUploaded / mTotal).toInt())
        }
    }

    private inner class ResultUpdater internal constructor(private val result: Boolean) : Runnable {
        override fun run() {
            if (result) {
                mListener.onFinish()
            } else {
                mListener.onError()
            }
        }
    }

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 2048
    }
}
