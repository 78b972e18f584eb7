package com.branedor.camera.rest

import com.branedor.camera.App
import com.branedor.camera.model.TokenStorage
import com.branedor.common.rest.RestFactory
import okhttp3.Cache
import okhttp3.Request

class RestImp : RestFactory<RestClient>() {

    companion object {
        val instance by lazy { Holder.instance }
    }

    override fun getRestInterface(): Class<RestClient> = RestClient::class.java

    override fun getBaseAddress(): String {
        return Endpoints.BASE_URL
    }

    override val isDebug = false

    /**
     * When TokenStorage.instance or allData is null, the interpolated header text becomes "Bearer
     * null".
     */
    override fun getTokenData(): String {
        return "Bearer ${TokenStorage.instance?.allData}"
    }

    override fun preparingRequest(requestBuilder: Request.Builder) {

    }

    private var cache: Cache? = null

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. This throws if App.cacheFile is still null. One Cache
     * serves each folder, as OkHttp requires: two on one folder break each other's writes.
     */
    override fun cacheFile(): Cache {
        return cache?.takeIf { it.directory == App.cacheFile } ?: Cache(App.cacheFile!!, 10 * 1024 * 1024).also { cache = it }
    }

    override val isOnline get() = App.isOnline

    private object Holder {
        val instance = RestImp()
    }

}
