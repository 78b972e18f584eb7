package com.branedor.common.utils

/**
 * Hands on one result, as an object or as a lambda.
 */
fun interface ResultListener<T> {
    fun onResult(result: T)
}
