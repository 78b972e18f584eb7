package com.branedor.common.extensions

import okhttp3.Cache
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.cache.DiskLruCache

// Reads the private DiskLruCache of the OkHttp cache through reflection
fun Cache.cacheTry(request: Request): Response? {
    val field = this::class.java.declaredFields.firstOrNull { it.name == "cache" }
    // With no field named cache this returns null; a null field value makes the !! below throw.
    if(field != null) {
        field.isAccessible = true
        val cache = (field.get(this) as DiskLruCache?)
        return CacheImp(cache!!).get(request)
    } else return null
}
