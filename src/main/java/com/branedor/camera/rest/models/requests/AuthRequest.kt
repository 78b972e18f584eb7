/*
 * Gson login request body, and each factory sets only one of its two token fields.
 */
package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName(value = "access_token")
    var access_token: String? = null,
    @SerializedName(value = "access_code")
    var access_code: String? = null
){
    companion object{

        /**
         * Puts the value in access_code and leaves access_token null.
         */
        fun GoogleLogin(access_code: String): AuthRequest{
            return AuthRequest(access_code = access_code)
        }

        /**
         * Puts the value in access_token and leaves access_code null.
         */
        fun FacebookLogin(accessToken:String):AuthRequest{
            return AuthRequest(access_token = accessToken)
        }

    }
}
