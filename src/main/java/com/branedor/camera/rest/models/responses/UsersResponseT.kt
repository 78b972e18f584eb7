/*
 * Wrapper that holds a UsersResponse under success; only parsing can set it, so it may be null.
 */
package com.branedor.camera.rest.models.responses

import com.google.gson.annotations.SerializedName

class UsersResponseT {

    @SerializedName("success")
    var success: UsersResponse? = null
        private set

}
