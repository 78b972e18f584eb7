package com.branedor.camera.rest.models.pojo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A user: the signed-in one, or a participant of an album with their role in it. */
class User : Serializable {
    @SerializedName("id")
    var id: String = ""
    @SerializedName("name")
    var name: String? = null
    @SerializedName("image")
    var image: String? = null
    /** The role in an album: 1 is admin. */
    @SerializedName("role")
    var role: Int = 0
    /** How many photos the user has in the album. */
    @SerializedName("assets_count")
    var assetsCount: Long = 0
}
