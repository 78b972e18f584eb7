package com.branedor.camera.bus

import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.rest.models.pojo.Asset
import com.branedor.camera.ui.adapters.TypeEvent

// The app's EventBus events.

/** Leave the grid's multi-selection. */
class CancelMultiSelectEvent

/** The current album was left or deleted: the grid shows its removed state. */
class DeleteAlbum

/** As DeleteAlbum, for the camera screen. */
class DeleteAlbumCamera

/** The current album's name or cover changed. */
class EventAlbumUpdated

/** Albums fetched from the server, to be stored in Room. */
data class EventAlbumsComplete(val albums: List<AlbumEntity>)

/** A new pending asset, to be stored in Room. */
data class EventAssetComplete(val assetItem: AssetEntity)

/** New pending assets, to be stored in Room. */
data class EventAssetsComplete(val assetItems: List<AssetEntity>)

/** A pending asset finished uploading: the local entity and the asset the server made of it. */
data class EventAssetLoaded(val assetEntity: AssetEntity, val externalAsset: Asset)

/** Another album became the current one. */
class EventChangeAlbum

/** Pending assets are to be checked against the server. */
class EventCheckPendingProcessing

/** The device came online. */
class EventConnectedInternet

/** The connection went up or down. */
data class EventConnectionStateChange(val isConnected: Boolean)

/** The connection went up or down, as seen by the upload queue. */
data class EventConnectionStateChangePost(val isConnected: Boolean)

/** The grid is to be reloaded from the server. */
class EventGridUpdate

/** An action needs an account: the incognito dialog is shown. */
class EventIncognitoModeDialog

/** Sharing into the app lost its connection. */
class EventLoaderProblem

/** Progress of sharing into the app: now of all items processed or uploaded. */
data class EventProcessing(val now: Int, val all: Int, val isUpload: Boolean, val isStarted: Boolean = false)

/** The grid's tips are to be shown. */
class EventShowTips

/** A photo taken for a profile or cover, not for the album. */
data class EventSimplePhotoComplete(val assetItem: AssetEntity)

/** A new toolbar title. */
data class EventToolbarTitleUpdate(val title: String)

/**
 * Albums whose page changed; forsed reloads the open grid whatever its album, and a push
 * notification only marks the open album as new.
 */
data class EventUpdateAlbumPage(
    val idsList: ArrayList<String>,
    val forsed: Boolean = false,
    val isPushNotification: Boolean = false
)

/** The album list changed (album is the changed one, if any); openMenu opens the drawer. */
data class EventUpdateAlbums(val album: AlbumEntity?, val openMenu: Boolean = false)

/** An asset was edited. */
data class EventUpdateAsset(val asset: Asset)

/** The grid's multi-selection was shown or hidden, or an action on the selection was chosen. */
data class SelectorEventAdapter(val show: Boolean? = null, val typeEvent: TypeEvent? = null) {
    val type get() = typeEvent
}

/** The selection bar: shown or hidden, and how many items are selected. */
data class SelectorEventView(val show: Boolean?, val count: Int) {
    constructor(show: Boolean?, count: Long) : this(show, count.toInt())
}
