/*
 * Response wrapper that adds a typed success payload to the failure list inherited from
 * ErrorResponse.
 */
package com.branedor.common.rest

import com.google.gson.annotations.SerializedName

class BaseResponse<T> : ErrorResponse() {
    @SerializedName("success")
    var success: T? = null
        private set

    /**
     * A ResultOk payload passes only when its result is "ok"; any other payload passes when
     * non-null.
     */
    fun isOk(): Boolean {
        return if (success is ResultOk)
            (success as ResultOk).result == "ok"
        else success != null
    }
}
