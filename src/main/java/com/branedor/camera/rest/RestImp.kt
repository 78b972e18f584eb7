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

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. This throws if App.cacheFile is still null.
     */
    override fun cacheFile(): Cache {
        return Cache(App.cacheFile!!, 10 * 1024 * 1024)
    }

    override val isOnline get() = App.isOnline

    private object Holder {
        val instance = RestImp()
    }

}
