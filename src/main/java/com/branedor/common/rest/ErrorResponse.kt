/*
 * Gson model for the "failure" array; each entry's code and message default to -1 and empty.
 */
package com.branedor.common.rest

import com.google.gson.annotations.SerializedName

open class ErrorResponse {
    @SerializedName("failure")
    var errorsArray: ArrayList<Error>? = null
        private set

    class Error {
        @SerializedName("code")
        val code: Int = -1

        @SerializedName("message")
        val message: String = ""
    }
}
