package com.branedor.camera.rest.models.responses

import com.branedor.camera.rest.models.pojo.User
import com.google.gson.annotations.SerializedName

/** The answer to a sign-in: the bearer token and the user. */
class LoginResponse {
    @SerializedName("token")
    var token: String? = null
    @SerializedName("user")
    var user: User? = null
}
