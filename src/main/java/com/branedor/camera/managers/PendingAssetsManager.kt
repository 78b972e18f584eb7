package com.branedor.camera.managers

import android.util.Log
import com.branedor.camera.bus.EventAssetLoaded
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.rest.RestImp
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit

/**
 * This class periodically checks assets which we upload to server.
 * Ready assets are removed from the local database and announced via an event,
 * assets removed by the server are deleted locally, and pending assets are checked again.
 */
class PendingAssetsManager {

    companion object {

        /**
         * One shared manager, so stop() can dispose whatever checkPendingAssets() started.
         */
        val instance = PendingAssetsManager()
    }

    /**
     * Holds only the most recent subscription, so a second start leaves the earlier one without a
     * handle.
     */
    private var disposable: Disposable? = null

    /**
     * Run timer and loop
     */
    fun checkPendingAssets() {
        // When no database client exists this is null, nothing is subscribed and disposable
        // becomes null.
        val pendingAssetEntities: Flowable<List<AssetEntity>>? = DatabaseProvider.client()?.getAllAssetsForSyncRx()

        // Repeated identical lists are dropped, then each batch is delivered every five seconds or
        // once two lists arrive. repeatWhen restarts the chain ten seconds after it completes.
        disposable = pendingAssetEntities
                ?.distinctUntilChanged()
                ?.delay(3, TimeUnit.SECONDS)
                ?.buffer(5, TimeUnit.SECONDS, 2)
                ?.flatMap { lists ->

                    val list = mutableListOf<AssetEntity>()
                    // A batch can hold several lists, so the same asset may appear more than once
                    // after flattening.
                    lists
                            .filterNotNull()
                            .forEach {
                                list.addAll(it)
                            }

                    // Groups assets by album so each album needs one request, carrying its
                    // external ids joined by commas.
                    val assetsByAlbum = mutableMapOf<String, MutableList<AssetEntity>?>()

                    list.forEach {
                        // An asset without an album id throws here, ending the subscription
                        // through the error callback.
                        val key = it.externalAlbumId!!
                        if (assetsByAlbum[key] == null) {
                            assetsByAlbum[key] = mutableListOf()
                        }

                        assetsByAlbum[key]?.add(it)
                    }

                    val values = assetsByAlbum.values

                    Log.d("!!!", "checkPendingAssets go list = ${list.size}")

                    Flowable.fromIterable(values)
                }
                ?.flatMap( { groupedList ->
                    RestImp.instance.client.checkPendingRx(
                            groupedList.first().externalAlbumId!!,
                            groupedList.joinToString(",") { it.externalId!! })
                }, { localData, remoteData ->

                    /**
                     * This section update information on local database
                     */
                    remoteData.success

                            // close assets which has status = 0 (it means our assets is ready)
                            ?.filter{ it.status == 0 }
                            ?.forEach { asset ->
                                asset.id?.let { id ->
                                    val deletedRows = DatabaseProvider.client()?.assetsDeleteByExternalId(id)
                                            ?: -1
                                    // The server id is compared against the local external id as
                                    // text.
                                    localData.firstOrNull { it.externalId.toString() == id }?.let { entity ->
                                        if (deletedRows > 0) {
                                            // if the records in local database was deleted successful, fire event,
                                            // so UI client can update (display) it
                                            EventBus.getDefault().postSticky(EventAssetLoaded(
                                                    entity,
                                                    asset))
                                        }
                                    }
                                    Log.d("!!!", "!res = $deletedRows")
                                }
                            }
                    // Assets the server removed are deleted without posting any event.
                    remoteData.success

                            // delete all local data if server removed it (it means our assets is deleted)
                            ?.filter{it.status == 1}
                            ?.forEach {
                                val deletedRows = DatabaseProvider.client()?.assetsDeleteByExternalId(it.id!!)
                                Log.d("!!!", "!resDel = $deletedRows")
                            }
                    // Yields 1 when any asset is still pending and 2 otherwise. The value is only
                    // logged.
                    remoteData.success

                            // status = 2 means our assets is still pending: log it and update its id
                            ?.firstOrNull { it.status == 2 }?.let {
                                Log.d("!!!", "${it.status} repeat")
                                DatabaseProvider.client()?.updateIdForAsset(
                                        externalIdOld = it.id!!,
                                        externalIdNew = it.id)
                                // repeat
                                1
                            }
                            ?: 2
                })
                ?.repeatWhen { completed -> completed.delay(10, TimeUnit.SECONDS) }
                ?.subscribe(
                        {
                            Log.d("!!!", "!onNext $it")
                        },
                        {
                            it.printStackTrace()
                            Log.d("!!!", "onError")
                        },
                        {
                            Log.d("!!!", "complete")
                        })
    }

    fun stop() {
        // Does nothing if checking was never started.
        disposable?.dispose()
    }
}
