/*
 * Album row that Room stores and that Gson fills from the JSON keys named in @SerializedName. Its
 * identity is externalId alone, both as the primary key and in equals and hashCode.
 */
package com.branedor.camera.model.db.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.branedor.camera.model.db.dao.Converters
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

@Keep
@Entity
@TypeConverters(Converters::class)
open class AlbumEntity() : Serializable {

    enum class ROLE {
        USER, ADMIN
    }

    /**
     * Defaults to the creation time in milliseconds as a string, so an album made without an id
     * still gets a key.
     */
    @PrimaryKey
    @SerializedName("id")
    var externalId: String = System.currentTimeMillis().toString()

    @SerializedName("name")
    var name: String = ""

    @SerializedName("description")
    var description: String? = ""

    @SerializedName("assets_count")
    var assetsCount: String = "0"

    @SerializedName("users_count")
    var usersCount: String = "0"

    /**
     * Holds a ROLE ordinal, where 0 is USER and 1 is ADMIN, so reordering the enum changes what
     * stored values mean.
     */
    @SerializedName("role")
    var role: Int = 0

    @SerializedName("created_at")
    var createdAt: Date? = null

    // An empty image string is reported as no image
    @SerializedName("image")
    var image: String? = null
        get() {
            return if (field.isNullOrEmpty()) null
            else field
        }

    @SerializedName("image_mods")
    var imageMods: String? = null

    @SerializedName("has_new_assets")
    var hasNewAssets: Int = 0

    /**
     * Stored in the relevance_date column, which the DAO's sorted queries order by, newest first.
     */
    @SerializedName("relevance_date")
    @ColumnInfo(name = "relevance_date")
    var updatedAt: Date? = null

    fun isAdmin(): Boolean = role == ROLE.ADMIN.ordinal

    /**
     * Each secondary constructor runs the no-argument one first, so fields it omits keep their
     * defaults. This one leaves image and updatedAt null and description empty.
     */
    constructor(
        externalId: String,
        name: String,
        assetsCount: String,
        usersCount: String,
        role: Int,
        createdAt: Date?
    ) : this() {
        this.externalId = externalId
        this.name = name
        this.assetsCount = assetsCount
        this.usersCount = usersCount
        this.role = role
        this.createdAt = createdAt
    }

    constructor(
        externalId: String, image: String?, imageMods: String?,
        name: String, description: String?, assetsCount: String, usersCount: String,
        role: Int, updatedAt: Date?, createdAt: Date?
    ) : this() {
        this.externalId = externalId
        this.image = image
        this.imageMods = imageMods
        this.name = name
        this.description = description
        this.assetsCount = assetsCount
        this.usersCount = usersCount
        this.role = role
        this.updatedAt = updatedAt
        this.createdAt = createdAt
    }

    /**
     * Identity is externalId alone, and hashCode matches it, so the same album from server and
     * database is equal in sets and maps. An object of another type is never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other passes this nullable type check and is then turned away by the branch
        // below.
        if (other !is AlbumEntity?) return false
        return if (other != null) {
            externalId == other.externalId
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return externalId.hashCode()
    }
}
