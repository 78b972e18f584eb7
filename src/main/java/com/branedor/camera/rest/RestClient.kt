/*
 * Declares the Retrofit interface for the photo album API and the Activity and Fragment extensions
 * that send its calls and route their results. A caller gets the shared client from
 * RestImp.instance through getClient, builds a Call, and passes it to enqueue together with a
 * listener made by one of the factory functions. enqueue drops every request in incognito mode and
 * sends a POST or DELETE only when the app reports a connection; other methods go straight
 * through. Each listener passes results to a lambda, and its unAuth clears the token, the current
 * album and the database tables, then restarts the app on the main thread.
 */
package com.branedor.camera.rest

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.branedor.camera.App
import com.branedor.camera.R
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.pojo.Asset
import com.branedor.camera.rest.models.pojo.Meta
import com.branedor.camera.rest.models.pojo.Token
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.rest.models.requests.AssetId
import com.branedor.camera.rest.models.requests.AssetsIds
import com.branedor.camera.rest.models.requests.AuthRequest
import com.branedor.camera.rest.models.requests.CopyRequest
import com.branedor.camera.rest.models.requests.CreateAlbum
import com.branedor.camera.rest.models.requests.NotificationFcmRequest
import com.branedor.camera.rest.models.requests.PostAsset
import com.branedor.camera.rest.models.requests.UpdateAssetRequest
import com.branedor.camera.rest.models.requests.UpdateDescriptionRequest
import com.branedor.camera.rest.models.responses.AlbumsResponse
import com.branedor.camera.rest.models.responses.AmazonUploadResponse
import com.branedor.camera.rest.models.responses.AssetsResponse
import com.branedor.camera.rest.models.responses.LoginResponse
import com.branedor.camera.rest.models.responses.MassDeleteResponse
import com.branedor.camera.rest.models.responses.UsersResponse
import com.branedor.camera.rest.models.responses.UsersResponseT
import com.branedor.camera.rest.models.responses.WatermarkAsset
import com.branedor.common.extensions.isOnline
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.fragments.BasePullToRefreshFragment
import com.branedor.common.rest.BaseResponse
import com.branedor.common.rest.DialogNetworkResponseListener
import com.branedor.common.rest.ErrorResponse
import com.branedor.common.rest.RestFactory
import com.branedor.common.rest.ResultOk
import com.branedor.common.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Flowable
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Each method maps to one endpoint; Retrofit builds the implementation from these annotations, so
 * a method's path, verb and parameter annotations are the whole request definition.
 */
interface RestClient {
    companion object {
        const val LOGIN_FACEBOOK: String = "auth/facebook"
        const val LOGIN_GOOGLE: String = "auth/google"
        const val LEAVE_ALBUM: String = "albums/{album_id}/leave"
        const val INVITE: String = "albums/{album_id}/invite"
        const val GET_USER: String = "users/{id}"
        const val SUBSCRIBE_NOTIFICATIONS: String = "notifications/subscribe"
        const val UNSUBSCRIBE_NOTIFICATIONS: String = "notifications/unsubscribe"
        const val INVITE_ACCEPT: String = "albums/invite/accept"
        const val USER_ALBUMS: String = "albums"
        const val ALBUM: String = "albums/{album_id}"
        const val ALBUM_CREATE: String = "albums"
        const val ALBUM_COVER: String = "albums/{album_id}/cover"
        const val ALBUM_GRID: String = "albums/{album_id}/assets"
        const val ALBUM_USERS: String = "albums/{album_id}/users"
        const val POST_ASSET_TO_ALBUM: String = "albums/{album_id}/assets"
        const val POST_ASSET_TO_ALBUMS: String = "albums/assets/share"
        const val POST_ASSET_TO_ALBUMS_AMAZON: String = "v2/albums/assets"
        const val UPDATE_ASSET: String = "albums/{album_id}/assets/{asset_id}"
        const val FAV_ASSET: String = "albums/{album_id}/assets/{asset_id}/favorite"
        const val FAV_MULTIPLE: String = "albums/{album_id}/assets/favorite"
        const val DELETE_ASSET: String = "albums/{album_id}/assets/{asset_id}"
        /**
         * The leading slash makes Retrofit resolve this path from the host root rather than under
         * the base address, which is why the api/ prefix is written out here.
         */
        const val DELETE_ASSETS: String = "/api/albums/{album_id}/assets/massdelete"
        const val LAST_ALBUM: String = "albums/last"
        const val ALBUM_USER_KICK: String = "albums/{album_id}/users/{user_id}/kick"
        const val ALBUM_USER_UN_ADMIN: String = "albums/{album_id}/users/{user_id}/revoke"
        const val ALBUM_USER_ADMIN: String = "albums/{album_id}/users/{user_id}/admin"
        const val COPY_ASSET_TO: String = "albums/{album_id}/assets/{asset_id}/copy"
        const val PENDING_ASSETS: String = "albums/{album_id}/pendingassets"
        const val ME_USER: String = "users/me"
        const val SHARE_ASSETS_WATERMARK: String = "albums/{album_id}/watermark"
    }

    @POST(ALBUM_COVER)
    fun albumCover(@Path("album_id") id: String, @Body update: AssetId): Call<BaseResponse<Album>>

    /**
     * Each map entry becomes one query pair; the default empty map adds no query at all.
     */
    @GET(USER_ALBUMS)
    fun getAllUserAlbums(@QueryMap updateMap: Map<String, String> = HashMap()): Call<BaseResponse<AlbumsResponse>>

    @GET(ME_USER)
    fun me(): Call<BaseResponse<User>>

    @POST(LOGIN_GOOGLE)
    fun loginGoogle(@Body requestBody: AuthRequest): Call<BaseResponse<LoginResponse>>

    @POST(LOGIN_FACEBOOK)
    fun loginFacebook(@Body requestBody: AuthRequest): Call<BaseResponse<LoginResponse>>

    /**
     * Posts to the albums/{album_id}/leave path and returns the raw body unparsed.
     */
    @POST(LEAVE_ALBUM)
    fun deleteAlbum(@Path("album_id") id: String): Call<ResponseBody>

    @POST(INVITE)
    fun inviteTokenForAlbum(@Path("album_id") id: String): Call<BaseResponse<Token>>

    @POST(INVITE_ACCEPT)
    fun inviteAcceptForAlbum(@Body token: Token): Call<BaseResponse<Album>>

    @GET(ALBUM)
    fun getAlbum(@Path("album_id") id: String): Call<BaseResponse<Album>>

    /**
     * This shares the album path with getAlbum but uses POST. A null file part sends the fields
     * alone.
     */
    @POST(ALBUM)
    @Multipart
    fun updateAlbum(
            @Path("album_id") id: String,
            @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
            @Part file: MultipartBody.Part?
    ): Call<BaseResponse<Album>>

    @GET(ALBUM_USERS)
    fun albumUsers(@Path("album_id") albumId: String,
                   @Query("page") page: Int = 1): Call<BaseResponse<UsersResponse>>

    /**
     * Same endpoint and query as albumUsers, but the response is read as UsersResponseT directly
     * instead of being wrapped in BaseResponse.
     */
    @GET(ALBUM_USERS)
    fun albumUsersT(@Path("album_id") albumId: String,
                   @Query("page") page: Int = 1): Call<UsersResponseT>

    @POST(ALBUM_USER_ADMIN)
    fun setUserAsAdmin(@Path("album_id") albumId: String,
                       @Path("user_id") userId: String): Call<BaseResponse<ResultOk>>

    @POST(ALBUM_USER_KICK)
    fun kickUser(@Path("album_id") albumId: String,
                 @Path("user_id") userId: String): Call<BaseResponse<ResultOk>>


    @POST(ALBUM_USER_UN_ADMIN)
    fun setUserAsUser(@Path("album_id") albumId: String,
                      @Path("user_id") userId: String): Call<BaseResponse<ResultOk>>

    /**
     * Retrofit leaves out a query pair whose value is null, so filter, sort and pending_ids appear
     * only when given, while video, page and limit are always sent.
     */
    @GET(ALBUM_GRID)
    fun albumGrid(
            @Path("album_id") albumId: String,
            @Query("filter") filter: String? = null,
            @Query("sort") sort: String? = null,
            @Query("video") video: Int = 1,
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = Meta.LIMIT,
            @Query("pending_ids") ids: String? = null
    ): Call<BaseResponse<AssetsResponse>>

    /**
     * This overload adds user_id and puts sort before filter; Retrofit writes query pairs in
     * declaration order, so the same values give a URL with a different pair order than the other
     * albumGrid.
     */
    @GET(ALBUM_GRID)
    fun albumGrid(
            @Path("album_id") albumId: String,
            @Query("user_id") userId: String? = null,
            @Query("sort") sort: String? = null,
            @Query("filter") filter: String? = null,
            @Query("video") video: Int = 1,
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = Meta.LIMIT,
            @Query("pending_ids") ids: String? = null
    ): Call<BaseResponse<AssetsResponse>>

    /**
     * The same query as albumGrid, in the same order, so both give one URL and one cache entry.
     */
    @GET(ALBUM_GRID)
    fun albumGridRx(
            @Path("album_id") albumId: String,
            @Query("filter") filter: String? = null,
            @Query("sort") sort: String? = null,
            @Query("video") video: Int = 1,
            @Query("page") page: Int = 1,
            @Query("limit") limit: Int = Meta.LIMIT,
            @Query("pending_ids") ids: String? = null
    ): Flowable<BaseResponse<AssetsResponse>>

    @GET(GET_USER)
    fun getUser(@Path("id") userId: String): Call<ResponseBody>

    @GET(LAST_ALBUM)
    fun getLastAlbum(): Call<BaseResponse<Album>>

    /**
     * Returns the raw body, while checkPendingRx on the same path parses it into a list of assets.
     */
    @GET(PENDING_ASSETS)
    fun checkPending(@Path("album_id") albumId: String,
                     @Query("pending_ids") ids: String): Call<ResponseBody>


    @GET(PENDING_ASSETS)
    fun checkPendingRx(@Path("album_id") albumId: String,
                       @Query("pending_ids") ids: String): Flowable<BaseResponse<ArrayList<Asset>>>

    @POST(ALBUM_CREATE)
    fun createAlbum(@Body album: CreateAlbum): Call<BaseResponse<Album>>

    /**
     * Same request as createAlbum, returned as a Single that emits once instead of a Call.
     */
    @POST(ALBUM_CREATE)
    fun createAlbumRx(@Body album: CreateAlbum): Single<BaseResponse<Album>>

    @Multipart
    @POST(POST_ASSET_TO_ALBUM)
    fun postAssetRx(
            @Path("album_id") albumId: String,
            @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
            @Part body: MultipartBody.Part
    ): Flowable<BaseResponse<Asset>>


    /**
     * The album_ids value is percent-encoded by Retrofit, since encoded is false; the asset is
     * sent once and the response holds one Asset per album.
     */
    @Multipart
    @POST(POST_ASSET_TO_ALBUMS)
    fun postAssetToAlbumsRx(
            @Query(value = "album_ids", encoded = false) albums: String,
            @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
            @Part photo: MultipartBody.Part
    ): Flowable<BaseResponse<ArrayList<Asset>>>


    /**
     * Resolves to api/v2/albums/assets; the JSON body replaces the multipart form that the other
     * asset uploads use.
     */
    @POST(POST_ASSET_TO_ALBUMS_AMAZON)
    fun postAsset(
            @Body post: PostAsset
    ): Flowable<BaseResponse<AmazonUploadResponse>>

    @PUT
    fun postToAmazon(
            @Url url: String,
            @Body body: RequestBody
    ): Flowable<ResponseBody>


    @POST(UPDATE_ASSET)
    fun updateAsset(
            @Path("album_id") albumId: String,
            @Path("asset_id") asset_id: String,
            @Body body: UpdateDescriptionRequest
    ): Call<BaseResponse<Asset>>


    /**
     * Deletes several assets with one POST whose body carries the ids, unlike deleteAsset, which
     * uses the DELETE verb for one asset.
     */
    @POST(DELETE_ASSETS)
    fun deleteAssets(
            @Path("album_id") albumId: String,
            @Body body: AssetsIds
    ): Call<BaseResponse<MassDeleteResponse>>


    @DELETE(DELETE_ASSET)
    fun deleteAsset(
            @Path("album_id") albumId: String,
            @Path("asset_id") assetId: String
    ): Call<ResponseBody>


    /**
     * Retrofit skips a null part, so a null name or a null file leaves that field out of the form.
     */
    @Multipart
    @POST(ME_USER)
    fun updateUser(
            @Part("name") name: RequestBody?,
            @Part body: MultipartBody.Part?
    ): Call<BaseResponse<User>>


    @POST(FAV_ASSET)
    fun favAsset(@Path("album_id") albumId: String,
                 @Path("asset_id") assetId: String,
                 @Body body: UpdateAssetRequest): Call<BaseResponse<ResultOk>>

    @POST(FAV_MULTIPLE)
    fun favAssets(@Path("album_id") albumId: String,
                  @Body body: AssetsIds): Call<BaseResponse<ResultOk>>

    @POST(COPY_ASSET_TO)
    fun copyAssetToAlbum(
            @Path("album_id") idAlbum: String,
            @Path("asset_id") idAsset: String,
            @Body body: CopyRequest
    ): Call<ResponseBody>

    @POST(SUBSCRIBE_NOTIFICATIONS)
    fun subscribeNotification(
            @Body body: NotificationFcmRequest
    ): Call<ResponseBody>

    @POST(UNSUBSCRIBE_NOTIFICATIONS)
    fun unsubscribeNotification(
            @Body body: NotificationFcmRequest
    ): Call<ResponseBody>

    @POST(SHARE_ASSETS_WATERMARK)
    fun shareAssetsWatermark(
            @Path("album_id") albumId: String,
            @Body assetsList: AssetsIds
    ): Call<BaseResponse<ArrayList<WatermarkAsset>>>
}


/**
 * Every activity shares the one lazily built RestImp instance, so the client is created once per
 * process.
 */
fun FragmentActivity.getClient(): RestClient {
    return RestImp.instance.client
}

/**
 * Sends a call through RestImp, or reports a failure and offers a retry dialog. A null call
 * returns without touching the listener.
 */
fun <T> FragmentActivity.enqueue(
    call: Call<T>?,
    result: RestFactory.NetworkResponseListener<T>,
    checkConnection: Boolean = true
) {
    if (call == null) return
    // In incognito mode nothing is sent for any method; the listener only gets onRequestFinish,
    // with no result or failure.
    if (UserStorage.isIncognito) {
        result.onRequestFinish()
        return
    }
    // Modifying requests need a connection; on failure the user can retry from a dialog
    if (call.request().method
            .equals("POST", true) || call.request().method.equals("UPDATE", true) || call.request().method
            .equals("DELETE", true)
    ) {
        // All three must hold: the app-wide flag, checkConnection and the activity's own isOnline
        // check. With checkConnection set to false, a POST or DELETE takes the fail branch.
        if (App.isOnline && checkConnection && isOnline()) {
            RestImp.instance.enqueue(call, result)
        } else {
            result.onFail()
            // The retry action calls enqueue again with the default checkConnection of true, so
            // every retry checks the connection again and can show this dialog again.
            showMessageDialog(
                getString(R.string.no_internet_connection), null, getString(R.string.dialog_retry),
                getString(R.string.dialog_cancel), shouldShowNegativeButton = true, positiveAction = { enqueue(call, result) }
            )
        }
    } else {
        // GET and the other methods are sent without any connection check.
        RestImp.instance.enqueue(call, result)
    }
}

/**
 * The callback takes a nullable value because a 204 response reaches it as null.
 */
fun <T> FragmentActivity.dialogNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        /**
         * A 204 carries no body, so after the base handling the callback gets null instead of
         * data.
         */
        override fun result204() {
            super.result204()
            function.invoke(null)
        }

        // Drops the stored session and local data, then restarts the app
        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            // The table clearing runs on a new thread, so the caller's thread is not held while
            // the database is emptied.
            Thread {
                DatabaseProvider.db.clearAllTables()
                // The restart is posted back to the main looper after the tables are cleared, so
                // it runs on the main thread only once clearing is done; if the listener's context
                // is null, no restart happens.
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            // Returning true tells the caller the 401 was handled; dialogWithErrorNetworkListener
            // stops at this result.
            return true
        }
    }
}

/**
 * Unlike dialogNetworkListener, the callback takes a non-null value, and onUnsuccessful is handed
 * to the base listener for unsuccessful responses.
 */
fun <T> AppCompatActivity.dialogFullNetworkListener(
    show: Boolean = true,
    function: (data: T) -> Unit,
    onUnsuccessful: (() -> Unit)? = null
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this, show, onUnsuccessful) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}

/**
 * The listener is built with the fragment's context, which is null if the fragment is not
 * attached.
 */
fun <T> Fragment.dialogFullNetworkListener(
    show: Boolean = true,
    function: (data: T) -> Unit,
    onUnsuccessful: (() -> Unit)? = null
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show, onUnsuccessful) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}

/**
 * If the fragment has no activity, the call is never sent and the listener gets no callback.
 */
fun <T> Fragment.enqueue(
    call: Call<T>?,
    listener: RestFactory.NetworkResponseListener<T>
) {
    activity?.enqueue(call, listener)
}

/**
 * Gives null while the fragment is detached, so callers must handle a missing client.
 */
fun Fragment.getClient(): RestClient? {
    return activity?.getClient()
}

/**
 * dismissOnResponse is passed to the base listener the same way show is in the other factories;
 * typeToken, when given, supplies the type the body is parsed into.
 */
fun <T> Fragment.dialogNetworkListener(
    dismissOnResponse: Boolean = true,
    onSuccess: (data: T) -> Unit,
    typeToken: (() -> TypeToken<T>?)? = null
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, dismissOnResponse) {
        override fun onResult(data: T) {
            onSuccess.invoke(data)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }

        /**
         * The lambda is called each time type() is asked for, not once when the listener is built.
         */
        override fun type(): TypeToken<T>? {
            // Without typeToken this gives null.
            return typeToken?.invoke()
        }
    }
}

fun <T> Fragment.dialogNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}

/**
 * The callback is typed for a BaseResponse wrapping T, and T must itself be a BaseResponse of T.
 */
fun <T : BaseResponse<T>> Fragment.dialogWithErrorNetworkListener(
    show: Boolean = true,
    function: (data: BaseResponse<T>) -> Unit
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        /**
         * This override does not call super, so the base handling of unsuccessful responses is
         * replaced; a 401 goes to unAuth and stops there.
         */
        override fun onUnsuccessfulResult(response: Response<*>) {
            if (response.code() == 401) {
                if (unAuth()) {
                    return
                }
            }
            val gson = Gson()
            val error: ErrorResponse? = gson.fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}

/**
 * The callback receives null for an unsuccessful response and for a failure as well as for an
 * empty result, so it runs on every outcome. Callers must tell the cases apart by null alone.
 */
fun <T> Fragment.dialogWithBadResultNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit,
    functionType: (() -> TypeToken<T>?)? = null
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        /**
         * super runs first so the base listener shows its error handling before the callback gets
         * null.
         */
        override fun onUnsuccessfulResult(response: Response<*>) {
            super.onUnsuccessfulResult(response)
            function.invoke(null)
        }

        override fun onFailure(message: String) {
            super.onFailure(message)
            function.invoke(null)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }

        /**
         * Without functionType this gives null, and the base listener uses its own type.
         */
        override fun type(): TypeToken<T>? {
            return functionType?.invoke()
        }
    }
}

/**
 * Stops the swipe-refresh spinner before the callback on every outcome, since the callback also
 * runs with null on error and failure.
 */
fun <T> BasePullToRefreshFragment.dialogWithBadResultNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit
): DialogNetworkResponseListener<T> {
    // The cast selects a Fragment overload; without it the call would resolve to this more
    // specific function and call itself forever. Kotlin picks the two-parameter overload below
    // because it needs no default for functionType.
    return (this as Fragment).dialogWithBadResultNetworkListener(show) {
        cancelSwipeRefreshing()
        function.invoke(it)
    }
}

/**
 * Same as the overload above, except that type() is not overridden, so the base listener's own
 * type is used.
 */
fun <T> Fragment.dialogWithBadResultNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun onUnsuccessfulResult(response: Response<*>) {
            super.onUnsuccessfulResult(response)
            function.invoke(null)
        }

        override fun onFailure(message: String) {
            super.onFailure(message)
            function.invoke(null)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}
