package com.branedor.camera.camera.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.branedor.camera.App
import com.branedor.camera.R
import com.branedor.camera.bus.EventAssetComplete
import com.branedor.camera.bus.EventAssetsComplete
import com.branedor.camera.bus.EventSimplePhotoComplete
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.common.utils.Utils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.greenrobot.eventbus.EventBus

/**
 * The camera over CameraX, shared by the camera screen, the grid and sharing into the app: binds
 * the preview, photo and video use cases, takes photos and videos into files, and turns taken,
 * picked or shared media into pending assets for the upload queue.
 */
class CameraHandler private constructor() {

    /** The video use case and the recording it is making. */
    class VCapture(val useCase: VideoCapture<Recorder>) {
        internal var recording: Recording? = null
        var targetRotation: Int
            get() = useCase.targetRotation
            set(value) {
                useCase.targetRotation = value
            }

        fun stopRecording() {
            recording?.stop()
            recording = null
        }
    }

    var flashMode = FlashModeEnum.AUTO
    var lensFacing = CameraSelector.LENS_FACING_BACK
    var displayId = -1
    var imageCapture: ImageCapture? = null
    var vCapture: VCapture? = null
    var camera: Camera? = null
    var cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        get() = field.takeUnless { it.isShutdown } ?: Executors.newSingleThreadExecutor().also { field = it }
    var videoExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        get() = field.takeUnless { it.isShutdown } ?: Executors.newSingleThreadExecutor().also { field = it }

    /** Binds preview, photo and video to the lens facing now; callback runs once bound. */
    fun bindCameraUseCases(viewFinder: PreviewView?, lifecycleOwner: LifecycleOwner, callback: (() -> Unit)? = null) {
        val context = viewFinder?.context ?: return
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            val provider = providerFuture.get()
            val rotation = viewFinder.display?.rotation ?: Surface.ROTATION_0
            val preview = Preview.Builder().setTargetRotation(rotation).build()
            val photo = ImageCapture.Builder().setFlashMode(flashMode.intMode).setTargetRotation(rotation).build()
            val video = VideoCapture.withOutput(Recorder.Builder().build())
            provider.unbindAll()
            try {
                camera = provider.bindToLifecycle(lifecycleOwner, CameraSelector.Builder().requireLensFacing(lensFacing).build(), preview, photo, video)
                preview.surfaceProvider = viewFinder.surfaceProvider
                imageCapture = photo
                vCapture = VCapture(video)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            callback?.invoke()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Takes a photo into a new file. With complete (a photo for a profile or cover) it is handed
     * on as a simple photo; otherwise it is queued for the album.
     */
    fun takePicture(album: AlbumEntity, complete: (() -> Unit)?, completeFunc: (() -> Unit)?, saved: (File) -> Unit) {
        val capture = imageCapture ?: return
        val file = Utils.createFile()
        capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                val asset = AssetEntity(null, album.externalId, file.path, album.externalId)
                EventBus.getDefault().postSticky(if (complete != null) EventSimplePhotoComplete(asset) else EventAssetComplete(asset))
                complete?.invoke()
                completeFunc?.invoke()
                saved(file)
            }

            override fun onError(exception: ImageCaptureException) {
                exception.printStackTrace()
                completeFunc?.invoke()
            }
        })
    }

    /** Records a video into a new file, queued for the album once vCapture.stopRecording ends it. */
    fun videoCapture(album: AlbumEntity) {
        val capture = vCapture ?: return
        val file = Utils.createFile(isVideo = true)
        var pending = capture.useCase.output.prepareRecording(App.appContext, FileOutputOptions.Builder(file).build())
        if (ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            pending = pending.withAudioEnabled()
        }
        capture.recording = pending.start(videoExecutor) { event ->
            if (event is VideoRecordEvent.Finalize && !event.hasError()) {
                EventBus.getDefault().postSticky(EventAssetComplete(AssetEntity(null, album.externalId, file.path, album.externalId)))
            }
        }
    }

    /**
     * Copies the media of a picked or shared intent into new files as assets of the given albums.
     * Without albumIds they go to the current album's upload queue; with them, the caller uploads.
     * The callback runs on the camera executor, off the main thread.
     */
    fun processIntentMediaFiles(intent: Intent?, albumIds: Collection<String>? = null, callback: (List<AssetEntity>) -> Unit) {
        val clip = intent?.clipData
        val uris = clip?.let { (0 until it.itemCount).map { i -> it.getItemAt(i).uri } }
            ?: listOfNotNull(intent?.data ?: intent?.getParcelableExtra(Intent.EXTRA_STREAM))
        process(uris, albumIds?.toList(), callback)
    }

    /** As processIntentMediaFiles, for one picked item of the current album. */
    fun processIntentMediaUti(uri: Uri, callback: (List<AssetEntity>) -> Unit) = process(listOf(uri), null, callback)

    private fun process(uris: List<Uri>, albumIds: List<String>?, callback: (List<AssetEntity>) -> Unit) {
        val albums = albumIds ?: listOfNotNull(CurrentAlbumStorage.allData?.externalId)
        if (albums.isEmpty()) return
        cameraExecutor.execute {
            val resolver = App.appContext.contentResolver
            val assets = uris.mapNotNull { uri ->
                try {
                    val isVideo = resolver.getType(uri)?.startsWith("video") == true
                    val file = Utils.createFile(isVideo)
                    resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    AssetEntity(null, albums.first(), file.path, albums.joinToString(","))
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            if (albumIds == null && assets.isNotEmpty()) EventBus.getDefault().postSticky(EventAssetsComplete(assets))
            callback(assets)
        }
    }

    companion object {
        enum class FlashModeEnum(val intMode: Int, val intResId: Int) {
            AUTO(ImageCapture.FLASH_MODE_AUTO, R.drawable.ic_flash_auto),
            ON(ImageCapture.FLASH_MODE_ON, R.drawable.ic_flash_on),
            OFF(ImageCapture.FLASH_MODE_OFF, R.drawable.ic_flash_off)
        }

        private val instance by lazy { CameraHandler() }

        fun initInstance() = instance
    }
}
