/*
 * Gson request body with a single name field, which is set from the constructor argument.
 */
package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

class UserNameRequest(name:String) {
    @SerializedName("name")
    var name: String = ""

    init {
        this.name = name
    }
}
