// Stand-in for EasyImage: openGallery / openChooser start the system's image picker, and
// handleActivityResult copies the picked images to cache files and hands them to the callback.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import java.io.File

enum class ChooserType { CAMERA_AND_GALLERY, CAMERA_AND_DOCUMENTS }

enum class MediaSource { GALLERY, DOCUMENTS, CAMERA_IMAGE, CHOOSER }

/** A picked image: where it came from and its copy in the cache. */
class MediaFile(val uri: Uri, val file: File)

abstract class DefaultCallback {
    abstract fun onMediaFilesPicked(imageFiles: Array<out MediaFile>, source: MediaSource)
    open fun onImagePickerError(error: Throwable, source: MediaSource) {}
    open fun onCanceled(source: MediaSource) {}
}

class EasyImage private constructor(private val context: Context, private val chooserTitle: String, private val allowMultiple: Boolean) {

    class Builder(private val context: Context) {
        private var chooserTitle = ""
        private var allowMultiple = false
        fun setChooserTitle(title: String) = apply { chooserTitle = title }
        /**
         * The chooser type, the public-gallery copy and the folder name are all ignored here, so
         * openChooser offers no camera and no picked image is copied anywhere but the cache,
         * unlike EasyImage.
         */
        fun setChooserType(type: ChooserType) = this
        fun setCopyImagesToPublicGalleryFolder(copy: Boolean) = this
        fun setFolderName(name: String) = this
        fun allowMultiple(allow: Boolean) = apply { allowMultiple = allow }
        fun build() = EasyImage(context, chooserTitle, allowMultiple)
    }

    private fun pickIntent(action: String) = Intent(action).setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)

    fun openGallery(fragment: Fragment) = fragment.startActivityForResult(pickIntent(Intent.ACTION_GET_CONTENT), GALLERY_REQUEST)

    fun openChooser(fragment: Fragment) =
        fragment.startActivityForResult(Intent.createChooser(pickIntent(Intent.ACTION_GET_CONTENT), chooserTitle), CHOOSER_REQUEST)

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, callback: DefaultCallback) {
        val source = when (requestCode) {
            GALLERY_REQUEST -> MediaSource.GALLERY
            CHOOSER_REQUEST -> MediaSource.CHOOSER
            else -> return
        }
        if (resultCode != Activity.RESULT_OK || data == null) return callback.onCanceled(source)
        try {
            val uris = data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: listOfNotNull(data.data)
            val files = uris.mapIndexed { i, uri ->
                val file = File(activity.cacheDir, "EasyImage-${System.currentTimeMillis()}-$i.jpg")
                activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                MediaFile(uri, file)
            }
            callback.onMediaFilesPicked(files.toTypedArray(), source)
        } catch (e: Exception) {
            callback.onImagePickerError(e, source)
        }
    }

    companion object {
        private const val GALLERY_REQUEST = 34961
        private const val CHOOSER_REQUEST = 34962
    }
}
