package com.branedor.common.rest

import com.google.gson.annotations.SerializedName

/** The payload of calls that answer only whether they worked: {"result": "ok"}. */
class ResultOk {
    @SerializedName("result")
    val result: String? = null
}
