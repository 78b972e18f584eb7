/*
 * Sends app events to Firebase Analytics and Facebook App Events, and to AppsFlyer when asked,
 * each enriched with shared user identity and album counts. logEvent does its work on a new
 * thread. It copies the map from getSimpleData, adds the caller's pairs and optional album
 * details, converts the result into Firebase parameters, then passes the same map to the Facebook
 * and AppsFlyer helpers. getSimpleData fills the shared concurrent map with ids on demand and
 * subscribes once to the database, so album counts arrive later. Errors in sending are caught and
 * printed, never thrown to callers.
 */
package com.branedor.camera.utils

import android.os.Bundle

import com.appsflyer.AppsFlyerLib
import com.branedor.camera.App
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AlbumEntity
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase

import io.reactivex.disposables.Disposable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Has no instance state; all data and functions live in the companion.
 */
class Analytics {

    companion object {

        const val SCREEN_NAME = "screen_name"

        const val TWO_STEP_ACTION = "Two_step_action"

        const val LOGIN = "Login"
        const val PARTICIPANT = "Participant"
        const val CAMERA = "Camera"
        const val ALBUM_GRID = "Album grid"
        const val SIDEBAR_ALBUMS_LIST = "Sidebar albums list"
        const val SINGLE_PHOTO = "Single photo"
        const val ALBUM_INFO = "Album info"
        const val ABOUT_BRANEDOR = "About Branedor"
        const val MY_PROFILE = "My profile"
        const val USER_PROFILE = "User profile"
        const val GALLERY = "Gallery"

        const val ACTION_TYPE = "action_type"
        const val ADD_FROM_GALLERY = "add_from_gallery"
        const val ADD_SHARED_ALBUM = "add_shared_album"
        const val CREATE_NEW_ALBUM = "create_new_album"
        const val TAKE_PHOTO_ADD_FROM_GALLERY = "take_photo_add_from_gallery"
        const val TAKE_PHOTO = "take_photo"
        const val ALBUM_PAGE = "album_page"
        const val APP_LAUNCH = "app_launch"
        const val DEEP_LINK = "deep_link"
        const val SIGN_IN = "sign_in"

        const val CLICK_ICON = "click_icon"
        const val ALBUM_OWNER = "album_owner"
        /**
         * Also used by logEvent as the key for the album's user count when album details are
         * requested.
         */
        const val ALBUM_MEMBERS = "album_members"
        const val INVITE_ALBUM = "invite_album"
        const val SET_ALBUM_COVER = "set_album_cover"

        const val MY_ALBUMS = "my_albums"
        const val INVITE_APP = "invite_app"

        const val GESTURE = "gesture"
        const val SWIPE = "swipe"

        const val FRONT = "front"
        const val BACK = "back"
        const val DONE = "done"

        const val PHOTO_ACTION = "photo_action"
        const val SET_USER_PROFILE = "set_user_profile"
        const val DOWNLOAD = "download"
        const val DELETE = "delete"
        const val SHARE = "share"
        const val FAVORITE = "favorite"
        const val GO = "go"

        const val CAMERA_VIEW = "camera_view"
        const val NUM_ITEMS = "num_items"
        const val USER_ID_INVITE = "user_id_invite"
        const val SOCIAL_NETWORK = "social_network"
        const val PHOTO_ID = "photo_id"
        const val PHOTO_URL = "photo_url"
        const val PHOTO_DESCRIPTION = "photo_description"
        const val MEDIA_TYPE = "media_type"
        const val PHOTO = "photo"
        const val VIDEO = "video"
        const val SHARE_INTO = "share_into"

        const val FIRST_APP_LAUNCH = "first_app_launch"

        /**
         * These private keys are written only inside this companion, by getSimpleData, its
         * database subscription and logEvent.
         */
        private const val USER_ID = "user_id"
        private const val CLIENT_USER_ID = "client_user_id"

        private const val ALBUMS_OWNED = "albums_owned"
        private const val ALBUMS_NON_OWNED = "albums_non_owned"

        const val ALBUM_ID = "album_id"
        private const val ALBUM_NAME = "album_name"
        const val ALBUM_CREATED = "album_created"
        private const val ALBUM_UPDATED = "album_updated"

        // Events are built on their own threads while the album counters are written from the
        // database's, so the shared data is a concurrent map.
        @JvmField
        internal val simpleData: ConcurrentHashMap<String, Any?> = ConcurrentHashMap()

        /** The one subscription that fills the album counters. */
        private var albumCounters: Disposable? = null

        @Suppress("USELESS_ELVIS")
        @Synchronized
        internal fun getSimpleData(): Map<String, Any?> {
            // USER_ID gates both ids. If no user id is available, USER_ID stays unset and this
            // block runs again on later calls, re-reading the stored uuid.
            if (simpleData[USER_ID] == null) {
                UserStorage.instance?.allData?.id?.let {
                    simpleData[USER_ID] = it
                }
                // A stored uuid is reused. Otherwise a random one is generated and handed to
                // MetaStorage's changeAndSaveData. If MetaStorage.instance is null, the uuid is
                // not stored and a later pass through this block creates a new one.
                val uuid = MetaStorage.instance?.allData?.uuid ?: UUID.randomUUID().toString().also {
                    MetaStorage.instance?.changeAndSaveData{ m -> m.uuid = it ; m }
                }

                simpleData[CLIENT_USER_ID] = uuid
            }
            // The counters stay absent until the first database emission. Events logged before
            // that carry no album counts; the database is subscribed to once.
            if (simpleData[ALBUMS_OWNED] == null && albumCounters == null) {
                // Album counters are filled asynchronously once the database emits
                albumCounters = DatabaseProvider.client()
                    ?.let{ db ->
                        db.getAllAlbumsForSyncRx()
                            ?.distinctUntilChanged()
                            ?.subscribe { list ->
                                val ownedSize = list.filter { it.role == AlbumEntity.ROLE.ADMIN.ordinal }.size
                                // Role is compared with the enum ordinal, so roles [ADMIN, ADMIN,
                                // other] give albums_owned 2 and albums_non_owned 1.
                                simpleData[ALBUMS_OWNED] = ownedSize
                                simpleData[ALBUMS_NON_OWNED] = list.filter { it.role != AlbumEntity.ROLE.ADMIN.ordinal }.size
                            }
                    }
            }
            return simpleData
        }

        /** The same, with the parameters in an array. */
        @JvmName("logEventArray")
        fun logEvent(eventName: String, params: Array<out Pair<String, Any>>, toAppsFlyer: Boolean = false, albumDetails: Boolean = false, album: AlbumEntity? = null) =
            logEvent(eventName, *params, toAppsFlyer = toAppsFlyer, albumDetails = albumDetails, album = album)

        /**
         * Returns at once, starting one thread per call. The order in which separate calls reach
         * the services is therefore not fixed by call order.
         */
        fun logEvent(
            eventName: String,
            vararg params: Pair<String, Any>,
            toAppsFlyer: Boolean = false,
            albumDetails: Boolean = false,
            album: AlbumEntity? = null
        ) {
            Thread {
                try {
                    val map: HashMap<String, Any?> = hashMapOf()
                    map.putAll(getSimpleData())
                    // Caller pairs go in after the shared data and replace any entry with the same
                    // key. Album details go in later still, so they replace caller-supplied album
                    // keys.
                    map.putAll(params)
                    if (albumDetails) {
                        // An explicit album wins over the current one. If both are null,
                        // album_name and album_id are sent as empty strings and the optional keys
                        // are left out.
                        val details = album ?: CurrentAlbumStorage.allData
                        map[ALBUM_NAME] = details?.name ?: ""
                        map[ALBUM_ID] = details?.externalId ?: ""
                        details?.createdAt?.let {
                            // Milliseconds become whole seconds as text, truncated: 1500 ms gives
                            // "1".
                            map[ALBUM_CREATED] = (it.time / 1000).toString()
                        }
                        details?.updatedAt?.let {
                            map[ALBUM_UPDATED] = (it.time / 1000).toString()
                        }
                        details?.usersCount?.let {
                            map[ALBUM_MEMBERS] = it
                        }
                    }

                    // Firebase only receives String, Long and Double values
                    val parameters = ParametersBuilder()
                    map.entries.forEach {
                        // Counts taken from a list size are Int, and are sent as Long. Values of
                        // any other type, such as Boolean, are skipped here.
                        if (it.value is String) parameters.param(it.key, it.value as String)
                        if (it.value is Int) parameters.param(it.key, (it.value as Int).toLong())
                        if (it.value is Long) parameters.param(it.key, it.value as Long)
                        if (it.value is Double) parameters.param(it.key, it.value as Double)
                    }
                    // Firebase receives only the converted parameters. The Facebook and AppsFlyer
                    // calls below get the full map, including values that Firebase skipped.
                    Firebase.analytics
                        .logEvent(eventName, parameters.bundle)

                    // Facebook receives every event; AppsFlyer receives it only when toAppsFlyer
                    // is true.
                    logEventAppsFacebook(eventName, map)
                    if (toAppsFlyer) {
                        logEventAppsFlyer(eventName, map)
                    }
                } catch (e: Exception) {
                    // Any failure while building or sending only prints the stack trace, and the
                    // event is dropped.
                    e.printStackTrace()
                }
            }.start()
        }

        /**
         * Sends only the given string pairs, without shared data or album details, on the caller's
         * thread. If two pairs share a key, toMap keeps the last one.
         */
        fun logEventAppsFlyer(eventName: String, vararg params: Pair<String, String>) {
            try {
                AppsFlyerLib.getInstance().trackEvent(App.appContext, eventName, params.toMap())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Receives the whole merged map, so values of any type, including nulls, are passed to
         * AppsFlyer.
         */
        private fun logEventAppsFlyer(eventName: String, map: Map<String, Any?>) {
            try {
                AppsFlyerLib.getInstance().trackEvent(App.appContext, eventName, map)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Every value is sent as text through toString, so an Int 3 becomes "3" and a null value
         * becomes "null".
         */
        fun logEventAppsFacebook(eventName: String, map: Map<String, Any?>) {
            try {
                // A new logger is created for each event.
                val logger = AppEventsLogger.newLogger(App.appContext)

                val params = Bundle()

                map.forEach {
                    // Each entry has its own try, so one failing entry is skipped while the others
                    // are still sent.
                    try {
                        params.putString(it.key, it.value.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                logger.logEvent(eventName, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
