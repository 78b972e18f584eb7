/*
 * Builds Retrofit clients for a subclass-supplied service interface and runs calls through them,
 * reporting progress and results to listener callbacks. Subclasses supply the base address, token,
 * extra headers, cache and online state. Two OkHttp clients use these: an authorized one with an
 * HTTP cache and offline fallback, and a multipart one without a cache. enqueue first replays any
 * cached body through processCache, then starts the network call, whose callbacks are posted to
 * the main thread.
 */
package com.branedor.common.rest

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.branedor.common.R
import com.branedor.common.activity.BaseActivity
import com.branedor.common.extensions.cacheTry
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * T is the Retrofit service interface type that client and clientMultipart create.
 */
abstract class RestFactory<T> {

    abstract fun getRestInterface(): Class<T>

    /**
     * Returning null sends requests without an Authorization header; any other value is set as
     * that header unchanged.
     */
    abstract fun getTokenData(): String?

    abstract fun preparingRequest(requestBuilder: Request.Builder)

    /**
     * Called on every read of okHttpClientAuthorization, including the read inside processCache.
     */
    abstract fun cacheFile(): Cache

    abstract val isDebug: Boolean

    /**
     * Read on each request by offlineInterceptor; false turns every request into a cache-only one.
     */
    abstract val isOnline: Boolean

    /**
     * For one enqueued call, the order is onRequestStart, an optional cached onResult, then
     * onRequestFinish followed by onResult, result204, onUnsuccessfulResult, or onFailure and
     * onFail.
     */
    interface NetworkResponseListener<T> {

        fun onResult(data: T)

        fun onRequestStart()

        fun onRequestFinish()

        fun onFailure(message: String)

        fun onUnsuccessfulResult(response: retrofit2.Response<*>)

        val context: Context?

        fun type(): TypeToken<T>? = null

        /**
         * Runs after every transport failure, even when the throwable has no message and onFailure
         * is skipped.
         */
        fun onFail() {}

        /**
         * Called when the status is successful but the body is null.
         */
        fun result204()
    }

    /**
     * Holds an optional context and uses it only when it is a BaseActivity, to show or cancel that
     * activity's progress dialog.
     */
    abstract class CallbackResponse<T>() {

        private var context: Context? = null

        constructor(context: Context) : this() {
            this.context = context
        }

        fun setContext(context: Context) {
            this.context = context
        }

        abstract fun result(data: T)

        /**
         * Does nothing when no context was set or the context is not a BaseActivity.
         */
        @JvmOverloads
        fun showProgressDialogCallback(cancelable: Boolean = false) {
            if (context == null || context !is BaseActivity) {
                return
            }
            (context as BaseActivity).showProgressDialog()
        }

        protected fun cancelDialog() {
            if (context == null || context !is BaseActivity) {
                return
            }
            (context as BaseActivity).cancelProgressDialog()
        }

        /**
         * Needs a context to have been set, because the string lookup runs before the null check
         * in the overload.
         */
        internal fun showIfFailure() {
            showIfFailure(context!!.getString(R.string.no_internet_connection))
        }

        protected fun showIfFailure(message: String) {
            if (context == null) {
                return
            }
        }

        protected fun unAuth() {}

        protected fun cancelFromUser() {}
    }

    /**
     * Each read builds a new Retrofit instance over a new authorized OkHttp client.
     */
    val client: T
        get() = getRetrofit(okHttpClientAuthorization).create(getRestInterface())

    val clientMultipart: T
        get() = getRetrofit(okHttpClientMultipart).create(getRestInterface())

    /**
     * Dates are parsed with a numeric zone offset such as +0000, and the callback executor posts
     * Retrofit callbacks to the main looper so that listeners can touch views.
     */
    private fun getRetrofit(client: OkHttpClient): Retrofit {
        val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create()
        return Retrofit.Builder()
                .baseUrl(getBaseAddress())
                .client(client)
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
    }

    /**
     * This application interceptor runs before the cache. When offline, it accepts only cached
     * entries up to 2592000 seconds stale, and OkHttp returns an error response on a miss instead
     * of using the network.
     */
    private val offlineInterceptor: Interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()

            if (!isOnline) {
                request = request.newBuilder()
                        .header(CACHE_CONTROL, "public, only-if-cached, max-stale=" + 2592000)
                        .removeHeader("Pragma")
                        .build()
            }
            return chain.proceed(request)
        }
    }

    /**
     * This network interceptor runs after the cache, so it sees only requests that really go out.
     * Requests to other hosts pass unchanged. Base-address requests get max-age=60, the token and
     * the subclass headers.
     */
    private val onlineInterceptor: Interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val requestBuilder: Request.Builder = originalRequest.newBuilder()
                    .header(CACHE_CONTROL, "public, max-age=" + 60)
                    .removeHeader("Pragma")
            // This is a case-insensitive substring test on the full URL, so any URL containing the
            // base address text counts.
            return if (!originalRequest.url.toString().contains(getBaseAddress(), true)) {
                chain.proceed(originalRequest)
            } else {
                val tokenData = getTokenData()
                if (tokenData != null) requestBuilder.header(AUTHORIZATION, tokenData)

                // Subclass headers are applied after the token, so they can replace Authorization.
                preparingRequest(requestBuilder)
                // Keeps the original method and body on the rebuilt request.
                requestBuilder.method(originalRequest.method, originalRequest.body)
                chain.proceed(requestBuilder.build())

            }
        }
    }

    /**
     * Every read builds a new client. Logging is added after offlineInterceptor, so it records the
     * request as rewritten. Bodies are logged only when isDebug is true.
     */
    val okHttpClientAuthorization: OkHttpClient
        get() {
            val okClient = OkHttpClient.Builder()
            okClient.addInterceptor(offlineInterceptor)
            okClient.addNetworkInterceptor(onlineInterceptor)
            okClient.cache(cacheFile())
            okClient.writeTimeout(40, TimeUnit.SECONDS)
            okClient.connectTimeout(40, TimeUnit.SECONDS)
            okClient.readTimeout(40, TimeUnit.SECONDS)
            val logging = HttpLoggingInterceptor()
            logging.level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            okClient.addInterceptor(logging)
            return okClient.build()
        }

    /**
     * No cache or offline handling. Logging is added before the header interceptor, so it shows
     * requests without the token and subclass headers.
     */
    private val okHttpClientMultipart: OkHttpClient
        get() {
            val okClient = OkHttpClient.Builder()
            val logging = HttpLoggingInterceptor()
            logging.level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            okClient.addInterceptor(logging)
            okClient.addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val originalRequest = chain.request()
                    return if (!originalRequest.url.toString().contains(getBaseAddress(), true)) {
                        chain.proceed(originalRequest)
                    } else {
                        val requestBuilder: Request.Builder = originalRequest.newBuilder()
                        // Every base-address request from this client gets a JSON content type
                        // header.
                        requestBuilder.header("Content-Type", "application/json")
                        val tokenData = getTokenData()
                        if (tokenData != null) {
                            requestBuilder.header(AUTHORIZATION, tokenData)
                        }
                        preparingRequest(requestBuilder)
                        requestBuilder.method(originalRequest.method, originalRequest.body)
                        chain.proceed(requestBuilder.build())
                    }
                }
            })
            return okClient.build()
        }

    /**
     * Delivers a cached response body to the listener before the network answers. It is skipped
     * when call is null or type() returns null. On a cache miss the empty string parses to null,
     * so onResult is not called. Any exception is only printed.
     */
    fun <T> processCache(call: Call<T>?, callbackResponse: NetworkResponseListener<T>) {
        if (call == null) return
        if (callbackResponse.type() != null) {
            try {
                // Reading this getter builds a full client only to reach its cache.
                val cache = okHttpClientAuthorization.cache
                var result = ""
                if (cache != null) {
                    val request = call.request()
                    val response = cache.cacheTry(request)
                    if (response != null) {
                        result = response.body?.string() ?: ""
                    }
                }
                val data = Gson().fromJson<T>(result, callbackResponse.type()!!.type)
                if (data != null) {
                    Log.e("-->", "call = " + call.request().toString())
                    callbackResponse.onResult(data)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    open fun <T> enqueue(call: Call<T>, result: NetworkResponseListener<T>) {
        result.onRequestStart()
        // Cached data reaches onResult synchronously, before the network call starts, so a
        // listener can receive onResult twice.
        processCache(call, result)
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
                result.onRequestFinish()
                if (response.isSuccessful) {
                    try {
                        val body: T? = response.body()
                        // Retrofit gives a null body for 204 and 205 replies, which leads here to
                        // result204.
                        if (body != null) {
                            result.onResult(body)
                        } else {
                            result.result204()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    result.onUnsuccessfulResult(response)
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                t.printStackTrace()
                result.onRequestFinish()
                // onFailure is called only when the throwable carries a message.
                t.message?.let { result.onFailure(it) }
                result.onFail()
            }
        })
    }

    companion object {
        const val AUTHORIZATION = "Authorization"
        const val CACHE_CONTROL = "Cache-Control"
    }

    abstract fun getBaseAddress(): String
}
