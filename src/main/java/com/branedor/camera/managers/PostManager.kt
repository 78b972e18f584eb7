/*
 * Uploads assets waiting in the local database and keeps album and asset rows in step with events
 * from the app's event bus. checkAssets subscribes to the stream from getPendingAssetsRx, keeps
 * one asset per path, posts each asset's metadata, uploads the file to the returned URL, and
 * writes the returned id back into the row. The disposableAsset field is the shared state:
 * connection events dispose it or start a new pipeline. register must run first, since it
 * subscribes to events and makes the first checkAssets call.
 */
package com.branedor.camera.managers

import android.os.Build
import android.util.Log
import com.branedor.camera.App
import com.branedor.camera.bus.EventAlbumsComplete
import com.branedor.camera.bus.EventAssetComplete
import com.branedor.camera.bus.EventAssetsComplete
import com.branedor.camera.bus.EventCheckPendingProcessing
import com.branedor.camera.bus.EventConnectedInternet
import com.branedor.camera.bus.EventConnectionStateChange
import com.branedor.camera.bus.EventConnectionStateChangePost
import com.branedor.camera.bus.EventUpdateAlbumPage
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.requests.PostAsset
import com.branedor.camera.rest.models.responses.AmazonUploadResponse
import com.branedor.camera.utils.Analytics
import com.branedor.common.rest.BaseResponse
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Date
import khronos.toString
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.reactivestreams.Publisher

class PostManager {
    /**
     * Subscription of the running upload pipeline; null or disposed means none is running.
     */
    private var disposableAsset: Disposable? = null

    fun register() {
        // The guard keeps a repeated register from subscribing twice or calling checkAssets again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            checkAssets()
        }
    }

    fun unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            Log.d("!!!", "unregister")
            EventBus.getDefault().unregister(this)
        }
    }

    private fun checkAssets() {
        // Starts a pipeline only when none is held or the held one has ended. The disconnect
        // handler nulls the field, so the next connect can start a fresh one.
        if (disposableAsset == null || disposableAsset?.isDisposed == true) {
            // When offline nothing starts; a later connection event calls checkAssets again.
            if (App.isOnline) {
                EventBus.getDefault().postSticky(EventConnectionStateChangePost(true))
                // distinctUntilChanged drops an emission equal to the one before it, so an
                // unchanged list does not run the uploads again.
                disposableAsset = DatabaseProvider.client()?.getPendingAssetsRx()
                    ?.distinctUntilChanged()
                    ?.flatMap {
                        // HashSet.add returns false for a path already seen, so only the first
                        // asset per path passes; paths a, b, a leave a and b, and all null paths
                        // share one slot.
                        val assets = hashSetOf<String?>()
                        val pathResult = it.filter { asset ->
                            assets.add(asset.path)
                        }
                        // An empty result posts an empty album-page update.
                        if (pathResult.isEmpty()) {
                            EventBus.getDefault()
                                .postSticky(EventUpdateAlbumPage(arrayListOf(), true))
                        }
                        // Each kept asset becomes its own item, and the next flatMap merges their
                        // streams, so work for different assets may overlap.
                        Flowable.fromIterable(pathResult)

                    }
                    ?.flatMap({ asset ->
                        // A failed post resumes with an empty response; that asset is skipped, so
                        // the queue goes on with the next one.
                        val flowableBase = prepareFlowableCall(asset).filter { it.success != null }

                        // The inner combiner receives the post response first and the upload
                        // result second, keeps only the post response, and the outer combiner
                        // pairs that response with its asset for updateItemInDb; that Pair is what
                        // subscribe gets.
                        flowableBase
                            .flatMap({
                                // A null path throws here (and earlier in prepareFlowableCall),
                                // which errors and ends the whole pipeline rather than skipping
                                // the asset.
                                val file = File(asset.path!!)
                                RestImp.instance.client
                                    .postToAmazon(
                                        it.success!!.uploadUrl,
                                        file.asRequestBody("image/jpeg".toMediaTypeOrNull())
                                    )
                            }, { response, _ ->
                                Log.d("!","!!")
                                // One analytics event is logged for each item in the post
                                // response's list.
                                response.success?.list?.forEach {
                                    Analytics.logEvent("take_photo_add_from_gallery",
                                        "Two_step_action" to "done",
                                        "album_id" to (it.albumId ?: ""),
                                        "photo_id" to (it.id ?: ""),
                                        "photo_url" to (it.pathToAsset() ?: ""),
                                    )
                                }
                                response
                            })
                    }, { assetEntity, response ->
                        updateItemInDb(assetEntity, response)
                    })
                    ?.doOnError {
                        // An error ends the pipeline; the subscription then reports itself
                        // disposed, so the next checkAssets can start a new one.
                        Log.d("!!!", "doOnError")
                        it.printStackTrace()
                    }
                    ?.doOnCancel {
                        Log.d("!!!", "doOnCancel")
                    }
                    ?.observeOn(Schedulers.computation())
                    ?.subscribe({
                        // Runs once for each processed asset; the value is the Pair from
                        // updateItemInDb.
                        EventBus.getDefault().postSticky(EventCheckPendingProcessing())
                        Log.d("!!!", "deleted from db $it")
                    }, {
                        it.printStackTrace()
                        Log.d("!!!", "onError")
                    })

            }
        }
    }

    /**
     * Stores the first returned id as externalId and returns the asset with the count from
     * assetUpdate, or -1 when there is no success or no database client; an empty list makes
     * first() throw and error the pipeline.
     */
    private fun updateItemInDb(
        assetEntity: AssetEntity,
        response: BaseResponse<AmazonUploadResponse>
    ): Pair<AssetEntity, Int> {
        response.success?.apply {
            var i = -1
            assetEntity.externalId = list.first().id
            DatabaseProvider.client()?.assetUpdate(assetEntity)

            DatabaseProvider.client()?.assetUpdate(assetEntity)?.let {
                i = it
            }

            return Pair(assetEntity, i)
        }
        return Pair(assetEntity, -1)
    }

    private fun deleteItemFromDb(
        assetEntity: AssetEntity,
        response: BaseResponse<AmazonUploadResponse>
    ): Pair<AssetEntity, Int> {
        return if (response.success != null) {
            val i = deleteItem(assetEntity).let {
                if (it == -1) {
                    deleteItem(assetEntity)
                } else {
                    it
                }
            }
            Pair(assetEntity, i)
        } else {
            Pair(assetEntity, -1)
        }
    }

    private fun deleteItem(assetEntity: AssetEntity): Int {
        var count: Int?
        if (assetEntity.meta?.contains(",") == true) {
            count = DatabaseProvider.client()?.assetsDelete(assetEntity.path!!)
        } else {
            count = DatabaseProvider.client()?.assetDelete(assetEntity.id!!)
        }
        return count!!
    }

    /**
     * Builds the metadata post for one asset; any Exception from the call is replaced by one empty
     * BaseResponse, whose null success the caller filters out.
     */
    fun prepareFlowableCall(
        asset: AssetEntity,
        withoutDateTake: Boolean = false
    ): Flowable<BaseResponse<AmazonUploadResponse>> {
        val publisher = Publisher<BaseResponse<AmazonUploadResponse>> {
            Log.d("!!!", "meta onExceptionResumeNext")
            it.onNext(BaseResponse())
        }

        // The file time is formatted with the pattern shown; when it can't be read, takenAt is
        // sent as null, as it is when withoutDateTake is true.
        val dateFromFile: String? = getLastModifiedTimeInMillis(File(asset.path!!))?.let {
            Date(it).toString(
                "yyyy-MM-dd HH:mm:ss.SSS Z"
            )
        }
        // Video assets are sent as type 1, everything else as type 0.
        val imageType = if (asset.isVid()) 1 else 0
        return if (asset.meta?.contains(",") == true) {
            // Meta "a,b" becomes the list a and b; meta without a comma falls to the album-id
            // branch and is not sent at all.
            val metaList = asset.meta!!.split(",")
            RestImp.instance.client
                .postAsset(
                    PostAsset(
                        metaList,
                        takenAt = if (withoutDateTake) null else dateFromFile,
                        imageType = imageType
                    )
                )
                .onExceptionResumeNext(publisher)
        } else {
            RestImp.instance.client
                .postAsset(
                    PostAsset(
                        asset.externalAlbumId!!,
                        takenAt = if (withoutDateTake) null else dateFromFile,
                        imageType = imageType
                    )
                )
                .onExceptionResumeNext(Publisher<BaseResponse<AmazonUploadResponse>> {
                    Log.d("!!!", "onExceptionResumeNext")
                    it.onNext(BaseResponse())
                })
        }
    }

    /**
     * Sticky events are removed on delivery so they are not handed over again on a later register;
     * BACKGROUND mode keeps the database write off the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    fun onAssetComplete(event: EventAssetComplete) {
        EventBus.getDefault().removeStickyEvent(event)
        val i = DatabaseProvider.client()?.assetInsert(event.assetItem)
        Log.d("!!!", "add to db $i")
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    fun onAssetComplete(event: EventAssetsComplete) {
        EventBus.getDefault().removeStickyEvent(event)
        var i = DatabaseProvider.client()?.assetInsert(event.assetItems)
        Log.d("!!!", "add to db $i")

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    fun onAlbumComplete(event: EventAlbumsComplete) {
        // Each album is first passed to albumUpdate, then the whole list goes to albumBulkInsert,
        // and the stored current-album data is saved again.
        EventBus.getDefault().removeStickyEvent(event)
        event.albums.forEach {
            val i = DatabaseProvider.client()?.albumUpdate(it)
            Log.d("!!!", "update index = $i")
        }

        DatabaseProvider.client()?.albumBulkInsert(event.albums)

        CurrentAlbumStorage.instance?.allData?.also {
            CurrentAlbumStorage.instance?.saveData(it)
        }
    }

    /**
     * Being sticky, a connection event posted before register is still delivered, and checkAssets
     * runs on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onInternetConnected(event: EventConnectedInternet) {
        checkAssets()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onInternetConnected(event: EventConnectionStateChange) {
        // On disconnect the pipeline is disposed and cleared. On connect checkAssets starts a new
        // one only if none is held or the held one has ended.
        if (event.isConnected.not()) {
            Log.d("!!!", "kill disposableAsset")
            disposableAsset?.apply {
                // Disposing cancels the subscription to the database stream and any uploads in
                // flight.
                dispose()
            }
            disposableAsset = null
        } else {
            checkAssets()
        }
    }

    companion object {
        /**
         * Created when the companion loads; getInstance always returns this one object.
         */
        private val instance: PostManager = PostManager()
        fun getInstance(): PostManager {
            return instance
        }

        fun getLastModifiedTimeInMillis(file: File): Long? {
            // Any exception while reading the time yields null; on older API levels
            // File.lastModified returns 0 for a missing file instead of failing.
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getLastModifiedTimeFromBasicFileAttrs(
                    file
                ) else file.lastModified()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        private fun getLastModifiedTimeFromBasicFileAttrs(file: File): Long {
            val basicFileAttrs = Files.readAttributes(
                file.toPath(),
                BasicFileAttributes::class.java
            )
            // Returns the creation time rather than the modified time; where the file system keeps
            // no creation time, the value returned depends on the implementation.
            return basicFileAttrs.creationTime().toMillis()
        }
    }

}
