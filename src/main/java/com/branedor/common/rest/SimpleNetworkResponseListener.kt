/*
 * Gives every NetworkResponseListener callback an empty body, so subclasses override only the ones
 * they need. type() and context stay null, so processCache never replays cached data unless type()
 * is overridden.
 */
package com.branedor.common.rest

import android.content.Context
import com.branedor.common.rest.RestFactory.NetworkResponseListener
import com.google.gson.reflect.TypeToken
import retrofit2.Response

abstract class SimpleNetworkResponseListener<T> : NetworkResponseListener<T> {
    override fun onResult(data: T) {}

    override fun onRequestStart() {}

    override fun onRequestFinish() {}

    override fun onFailure(message: String) {}

    override fun onUnsuccessfulResult(response: Response<*>) {}

    override val context: Context? = null

    override fun type(): TypeToken<T>? {
        return null
    }

    override fun onFail() {
        super.onFail()
    }

    override fun result204() {}
}
