package com.branedor.common.extensions

import okhttp3.Cache
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.cache.DiskLruCache
import okio.buffer

// Reads the private DiskLruCache of the OkHttp cache through reflection
fun Cache.cacheTry(request: Request): Response? {
    val field = this::class.java.declaredFields.firstOrNull { it.name == "cache" }
    // With no field named cache this returns null; a null field value makes the !! below throw.
    if(field != null) {
        field.isAccessible = true
        val cache = field.get(this) as DiskLruCache?
        return CacheImp(cache!!).get(request)
    } else return null
}

/**
 * Reads the body that OkHttp's cache stored for a request, as a response to that request.
 * The entry's body is its second file.
 */
class CacheImp(private val cache: DiskLruCache) {
    fun get(request: Request): Response? {
        val body = cache[Cache.key(request.url)]?.use { it.getSource(1).buffer().readByteString() } ?: return null
        return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(body.toResponseBody()).build()
    }
}
