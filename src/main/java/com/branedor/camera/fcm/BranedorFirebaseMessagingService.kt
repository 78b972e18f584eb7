/*
 * Handles Firebase Cloud Messaging pushes by reading the "type" data field and either reloading
 * the user's albums or posting a sticky album-page refresh over EventBus. An album reload
 * publishes the full list, then re-saves the stored current album from it on an IO thread, then
 * announces the update on the main thread. New tokens are registered with the server along with
 * the device UUID.
 */
package com.branedor.camera.fcm

import android.content.Context
import android.util.Log

import com.branedor.camera.bus.EventAlbumUpdated
import com.branedor.camera.bus.EventAlbumsComplete
import com.branedor.camera.bus.EventUpdateAlbumPage
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.requests.NotificationFcmRequest
import com.branedor.camera.rest.models.responses.AlbumsResponse
import com.branedor.common.rest.BaseResponse
import com.branedor.common.rest.SimpleNetworkResponseListener
import com.branedor.common.utils.Utils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

class BranedorFirebaseMessagingService : FirebaseMessagingService() {
    companion object {

        /**
         * Values of the "type" field that processMessage handles; any other type is only logged.
         */
        const val COVER_UPDATE = "CoverUpdate"
        const val ALBUM_RELEVANCE_CHANGED = "AlbumRelevanceChanged"
        const val ALBUM_IMAGE_POSTED = "AlbumImagePosted"
        const val USER_IDS = "user_ids"
        const val ALBUM_ID = "album_id"

        /**
         * The empty listener means the server's response body is not used.
         */
        fun setTokenToServer(context: Context, refreshedToken: String) {
            RestImp.instance.enqueue(
                RestImp.instance.client.subscribeNotification(
                    NotificationFcmRequest(refreshedToken, Utils.getUUID(context))
                ), object : SimpleNetworkResponseListener<ResponseBody>() {}
            )
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        processMessage(message)
        Log.d("BranedorFMS", message.data.toString())
    }

    private fun processMessage(message: RemoteMessage) {
        // A missing "type" yields null, which matches no branch.
        val messageType = message.data["type"]
        Log.d("BranedorFMS", messageType ?: "")
        Log.d("BranedorFMS", message.toString())
        when (messageType) {
            COVER_UPDATE -> {
                refreshAlbumList()
            }
            ALBUM_RELEVANCE_CHANGED -> {
                refreshAlbumList()
            }
            ALBUM_IMAGE_POSTED -> {
                val userIdsStr = message.data[USER_IDS] ?: ""
                // The whole user_ids value is compared with the stored user's id; on a match
                // nothing is posted.
                if (userIdsStr == UserStorage.instance?.allData?.id) return
                // Sticky posting lets subscribers that register later still receive this refresh;
                // a missing album_id becomes an empty string.
                EventBus.getDefault().postSticky(
                    EventUpdateAlbumPage(
                        arrayListOf(
                            message.data[ALBUM_ID] ?: ""
                        ), true, true
                    )
                )
            }
        }
    }

    private fun refreshAlbumList() {
        RestImp.instance.enqueue(RestImp.instance.client.getAllUserAlbums(),
            object : SimpleNetworkResponseListener<BaseResponse<AlbumsResponse>>() {
                override fun onResult(data: BaseResponse<AlbumsResponse>) {
                    super.onResult(data)
                    // A response without success or albums posts nothing.
                    data.success?.albums?.let { albums ->
                        EventBus.getDefault().postSticky(EventAlbumsComplete(albums))
                        // The callable returns an empty string because RxJava 2 treats a null
                        // result as an error.
                        Observable.fromCallable {
                            val innerAlbum =
                                albums.firstOrNull { it.externalId == CurrentAlbumStorage.allData?.externalId }
                            if (innerAlbum != null) {
                                CurrentAlbumStorage.instance?.saveData(innerAlbum)
                            }
                            ""
                        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                // Errors reach the empty handler, so a failed save posts no update
                                // event.
                                EventBus.getDefault().postSticky(EventAlbumUpdated())
                            }, {})
                    }
                }
            })
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Each refreshed token is sent to the server straight away.
        setTokenToServer(this, token)
    }
}
