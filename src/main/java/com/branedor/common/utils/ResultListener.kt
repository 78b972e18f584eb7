package com.branedor.common.utils

/**
 * The result is nullable, so implementers must handle a missing value.
 */
interface ResultListener<T> {
    fun onResult(result: T?)
}
