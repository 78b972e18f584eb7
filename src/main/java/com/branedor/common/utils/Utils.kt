/*
 * Gathers stateless Android helpers in a companion object: unit conversion, input validation,
 * permission and keyboard checks, file storage, multipart upload parts, a stored device id, timers
 * and media scanning. The methods are independent apart from three file paths. outputDirectory
 * gives the public Pictures folder, baseAppDir builds on it, and createFile builds on baseAppDir.
 * createFile is the only place with shared mutable state: lastFileTime is kept under the
 * companion's lock so that names stay unique across threads.
 */
package com.branedor.common.utils

import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.CountDownTimer
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.app.ActivityCompat
import com.branedor.common.compressor.Compressor
import com.branedor.common.extensions.checkExists
import com.branedor.common.rest.ProgressRequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

class Utils {
    companion object {
        private const val PATTERN_ZIP = "^\\d{5}(?:-\\d{4})?$"
        private const val PATTERN_PASSWORD = "^.*(?=.{8,})(?=.*[A-Z])(?=.*[a-zA-Z])(?=.*[0-9])(?=.*[!@#\$%^&*_+\\-=?]).*\$"

        /**
         * Scales by densityDpi over the 160 dpi baseline. On a 480 dpi screen the factor is 3, so
         * 10dp gives 30px.
         */
        fun convertDpToPixel(dp: Float, context: Context): Float {
            val resources: Resources = context.resources
            val metrics: DisplayMetrics = resources.displayMetrics
            return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }

        /**
         * Null or empty input fails before the platform email pattern runs.
         */
        fun isValidEmail(target: String?): Boolean {
            return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }

        /**
         * Accepts five digits, optionally followed by a hyphen and four digits, such as "12345" or
         * "12345-6789". The pattern is compiled again on every call.
         */
        fun isValidZIP(zipNumber: String?): Boolean {
            val pattern = Pattern.compile(PATTERN_ZIP)
            return !TextUtils.isEmpty(zipNumber) && pattern.matcher(zipNumber).matches()
        }

        /**
         * The lookaheads require at least eight characters, one uppercase letter, one digit and
         * one of the symbols listed in PATTERN_PASSWORD. Null or empty input returns false first.
         */
        fun isValidPassword(password: String?): Boolean {
            val pattern = Pattern.compile(PATTERN_PASSWORD)
            return !TextUtils.isEmpty(password) && pattern.matcher(password).matches()
        }

        /**
         * Starts a fresh task at the launcher activity and then ends the process with status 0, so
         * this call never returns to its caller.
         */
        fun restartApplication(context: Context) {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val mainIntent = Intent.makeRestartActivityTask(launchIntent!!.component)
            context.startActivity(mainIntent)
            exitProcess(0)
        }

        /**
         * Either fine or coarse location is enough to return true.
         */
        fun checkLocationGranted(context: Context): Boolean {
            return ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        fun isPermissionGranted(context: Context?, permission: String): Boolean {
            if (context == null) return false
            return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        // An empty list counts as not granted.
        fun isPermissionsGranted(context: Context?, permissions: List<String>): Boolean {
            if (context == null) return false
            // Starts as false so that the loop only reports true when every permission it checked
            // was granted.
            var granted = false
            for (permission in permissions) {
                granted = ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                if (!granted) return false
            }
            return granted
        }

        fun hideKeyboardFrom(context: Context, view: View?) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        }

        fun showKeyboardFrom(context: Context, view: View?) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, 0)
        }

        /**
         * Looks the file up in the app-specific Documents folder. It creates that folder as a side
         * effect and returns null when the file is not there yet.
         */
        fun checkFile(mContext: Context, fileName: String): File? {
            val outputDirectory = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            if (!outputDirectory?.exists()!!)
                outputDirectory.mkdirs()
            val outputFile = File(outputDirectory.absolutePath, fileName)

            return if (!outputFile.exists())
                null
            else
                outputFile
        }

        /**
         * Writes the whole response body to the app's Documents folder, replacing any file of the
         * same name. Returns null on any IOException.
         */
        fun saveToFile(mContext: Context, body: ResponseBody, fileName: String): File? {
            try {
                val outputDirectory = mContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                if (!outputDirectory?.exists()!!)
                    outputDirectory.mkdirs()
                val outputFile = File(outputDirectory.absolutePath, fileName)
                if (outputFile.exists())
                    outputFile.delete()

                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null

                try {
                    val fileReader = ByteArray(4096)

                    body.contentLength()

                    inputStream = body.byteStream()
                    outputStream = FileOutputStream(outputFile)

                    // Copies in 4096-byte chunks until read returns -1, so the body is never held
                    // in memory all at once.
                    while (true) {
                        val read = inputStream.read(fileReader)

                        if (read == -1) break

                        outputStream.write(fileReader, 0, read)
                    }

                    outputStream.flush()

                    return outputFile

                } catch (e: IOException) {
                    return null
                } finally {
                    // Both streams are closed here whether the copy succeeded or failed.
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (e: IOException) {
                return null
            }
        }

        /**
         * Encodes the bitmap as JPEG at quality 90 in memory and sends it as form field "image"
         * with the fixed filename "image.jpeg".
         */
        fun prepareImage(bitmap: Bitmap): MultipartBody.Part {
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            val bytes = outputStream.toByteArray()

            val reqBody = bytes.toRequestBody(
                "image/jpeg".toMediaTypeOrNull(),
                0,
                bytes.size
            )
            return MultipartBody.Part.createFormData("image", "image.jpeg", reqBody)
        }


        /**
         * Uses the same "image" field as the other overloads, but the body is a
         * ProgressRequestBody that receives the callback.
         */
        fun prepareImage(imageFile: File, callback: ProgressRequestBody.UploadCallbacks): MultipartBody.Part =
            MultipartBody.Part.createFormData("image", imageFile.name, ProgressRequestBody(imageFile, callback))

        fun prepareImage(imageFile: File): MultipartBody.Part =
            MultipartBody.Part.createFormData("image", imageFile.name, imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull()))

        /**
         * readBytes loads the entire video into memory before the part is built, so memory use
         * grows with file size.
         */
        fun prepareVideo(vidFile: File): MultipartBody.Part =
            MultipartBody.Part.createFormData("video", vidFile.name, RequestBody.create("video/*".toMediaTypeOrNull(), vidFile.readBytes()))

        /**
         * Wraps a plain text value so it can be sent next to file parts in the same multipart
         * request.
         */
        fun createPartFromString(param: String): RequestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), param)

        /**
         * Resolves to a "Branedor" folder under the public Pictures directory, passed through
         * checkExists on each access.
         */
        val baseAppDir: File
            get() {
                return File(outputDirectory, "Branedor").checkExists()
            }

        private var lastFileTime = 0L

        /**
         * The name is a timestamp down to milliseconds, a millisecond later than the previous
         * call's when both fall in the same one, so no two calls return the same path. Locale.US
         * keeps the digits ASCII.
         */
        @Synchronized
        fun createFile(isVideo: Boolean = false, dirFile: File? = null, isTempDir: Boolean = false): File {
            // Without a dirFile, files go under baseAppDir.
            val baseDir = dirFile ?: baseAppDir
            lastFileTime = maxOf(System.currentTimeMillis(), lastFileTime + 1)
            return File(
                if (isTempDir) getTempAppDir(baseDir).also {
                    noMediaFile(it)
                } else baseDir, SimpleDateFormat(
                    "yyyy-MM-dd-HH-mm-ss-SSS",
                    Locale.US
                ).format(lastFileTime) + if (isVideo) ".mp4" else ".jpg"
            )
        }

        /**
         * A "temp" child of baseDir, passed through checkExists.
         */
        fun getTempAppDir(baseDir: File): File = File(baseDir, "temp").checkExists()

        /**
         * createNewFile leaves an existing marker untouched. A failure is only printed, so file
         * creation still goes ahead.
         */
        private fun noMediaFile(baseDir: File) {
            val noMedia = File(baseDir, ".nomedia")
            try {
                noMedia.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        val outputDirectory: File
            get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        /**
         * The id is computed once and stored in private SharedPreferences, where the file name and
         * key are both the class's simple name. Later calls return the stored string.
         */
        fun getUUID(context: Context): String {
            var uuid: String?

            val sp = context.getSharedPreferences(Utils::class.java.simpleName, Context.MODE_PRIVATE)
            uuid = sp.getString(Utils::class.java.simpleName, null)

            if (TextUtils.isEmpty(uuid)) {
                // The id is ANDROID_ID followed by the current time in milliseconds. The apply
                // call writes it asynchronously.
                uuid = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                ) + System.currentTimeMillis()
                sp.edit().putString(Utils::class.java.simpleName, uuid).apply()
            }

            return uuid!!
        }


        /**
         * Writes the JPEG result into the source file's own folder, at quality 100 and bounded to
         * 4096 by 4096.
         */
        fun compressFile(imageFile: File) =
            Compressor(imageFile.parent)
                .setQuality(100)
                .setMaxHeight(4096)
                .setMaxWidth(4096)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .compressToFile(imageFile)

        /**
         * Returns a "responses" path under the external cache directory. Any exception is printed
         * and turns into null.
         */
        fun initCacheDir(context: Context): File? {
            try {
                val tmpDir = File(context.externalCacheDir, "responses")
                tmpDir.exists()
                return tmpDir
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Bridges CountDownTimer's callbacks to lambdas. The timer is returned unstarted, so the
         * caller must call start() on it.
         */
        fun getCountDownTimer(time: Long, interval: Long, onTick: (Long) -> Unit, onFinish: () -> Unit): CountDownTimer {
            return object : CountDownTimer(time, interval) {
                override fun onFinish() {
                    onFinish.invoke()
                }

                override fun onTick(millisUntilFinished: Long) {
                    onTick.invoke(millisUntilFinished)
                }
            }
        }

        /**
         * Asks the media scanner to index the file so it shows up in gallery apps. The null MIME
         * type lets the scanner infer the type from the file itself.
         */
        fun postInfo(file: File, context: Context) {
            try {
                MediaScannerConnection.scanFile(
                    context, arrayOf(file.toString()),
                    null
                ) { path, uri ->
                    Log.i("TAG", "Scanned $path:")
                    // The completion callback only logs the scanned path and the content URI it
                    // was given.
                    Log.i("TAG", "-> uri=$uri")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
