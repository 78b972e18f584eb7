/*
 * Extends the database album entity with server-only JSON fields read by Gson: deletion and leave
 * dates plus a new-item count.
 */
package com.branedor.camera.rest.models.pojo

import com.branedor.camera.model.db.entity.AlbumEntity
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class Album : AlbumEntity(), Serializable {
    @SerializedName("deleted_at")
    val deletedAt: Date? = null
    @SerializedName("left_at")
    val leftAt: Date? = null
    @SerializedName("new")
    val newItems: Int = 0
}
