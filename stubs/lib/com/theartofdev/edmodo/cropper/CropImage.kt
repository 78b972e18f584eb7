// Stand-in for Android-Image-Cropper's CropImage: activity(uri)...start(context, fragment) opens
// CropImageActivity, a crop step with no UI that writes a centred square copy of the image to the
// cache and returns its uri; getActivityResult reads that result.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.io.File

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"
    internal const val EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"

    fun activity(uri: Uri?) = ActivityBuilder(uri)

    /**
     * This stub always returns an ActivityResult, even for a null intent, while
     * Android-Image-Cropper returns null then.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(
        data?.getParcelableExtra(EXTRA_RESULT),
        data?.getSerializableExtra(EXTRA_ERROR) as Exception?
    )

    class ActivityBuilder(private val source: Uri?) {
        fun start(context: Context, fragment: Fragment) =
            fragment.startActivityForResult(Intent(context, CropImageActivity::class.java).putExtra(EXTRA_SOURCE, source), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    /** uri is read after RESULT_OK, error after the error code. */
    class ActivityResult(private val resultUri: Uri?, private val exception: Exception?) {
        /**
         * Reading uri on an error result throws here, whereas the library's getUri returns null.
         */
        val uri: Uri get() = resultUri!!
        val error: Exception get() = exception!!
    }
}

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val source: Uri = intent.getParcelableExtra(CropImage.EXTRA_SOURCE)!!
            val image = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) }!!
            val side = minOf(image.width, image.height)
            val square = Bitmap.createBitmap(image, (image.width - side) / 2, (image.height - side) / 2, side, side)
            val result = File(cacheDir, "cropped-${System.currentTimeMillis()}.jpg")
            result.outputStream().use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(result)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, e))
        }
        finish()
    }
}
