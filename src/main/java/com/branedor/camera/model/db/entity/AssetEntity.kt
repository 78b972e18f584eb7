/*
 * Room row for a media file at path that also implements AssetInterface by answering from its own
 * fields. It reports itself as the internal asset and returns no external asset. Owner, posting
 * and favorite queries get fixed values, and the setters for details and favorite do nothing.
 */
package com.branedor.camera.model.db.entity

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.branedor.camera.managers.PostManager
import com.branedor.camera.rest.models.pojo.Asset
import com.branedor.camera.ui.adapters.AssetInterface
import com.branedor.common.utils.toString
import java.io.File
import java.io.Serializable
import java.util.Date

@Keep
@Entity
class AssetEntity(
    @ColumnInfo @PrimaryKey var id: Long?,
    @ColumnInfo var externalAlbumId: String?,
    @ColumnInfo var path: String?,
    @ColumnInfo var meta: String?
) : AssetInterface, Serializable {

    /**
     * This column was added by the 5→6 migration, and a null value is what the DAO treats as a
     * pending asset.
     */
    @ColumnInfo
    var externalId: String? = null

    override fun owner(): String? {
        return ""
    }

    override fun ownerId(): String? {
        return null
    }

    /**
     * A null path makes !! throw, and the catch turns that into "N/A", as it does any failure from
     * PostManager. Otherwise the file's last-modified time is formatted as month, day, year and
     * 12-hour time.
     */
    override fun created(): String? {
        return try {
            val file = File(path!!)
            val lastModified: Long? = PostManager.getLastModifiedTimeInMillis(file)
            if (lastModified != null) {
                val dateStr = Date(lastModified).toString("MMM d yyyy • h:mm a")
                dateStr ?: "N/A"
            } else {
                "N/A"
            }
        } catch (e: Exception) {
            "N/A"
        }
    }

    override fun posted(): String? {
        return "N/A"
    }

    override fun isVid(): Boolean {
        // Any path containing mp4, such as clip.mp4, counts as video, and a null path does not.
        return path?.contains("mp4") ?: false
    }

    override fun setDetails(details: String) {
    }

    override fun pathToAsset(): String? {
        return path
    }

    override fun isExternalAsset(): Boolean {
        return false
    }

    override fun internalAsset(): AssetEntity {
        return this
    }

    override fun externalAsset(): Asset? {
        return null
    }

    /**
     * A null id yields the string "null".
     */
    override fun id(): String {
        return id.toString()
    }

    override fun details(): String? {
        return null
    }

    override fun isFav(): Boolean {
        return false
    }

    override fun isFavorite(favorite: Int) {
    }

    override fun albumId(): String? {
        return externalAlbumId
    }

    /**
     * Equality uses id, externalAlbumId and path only, so two objects that differ just in
     * externalId or meta are equal. An instance of a subclass never equals one of this class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AssetEntity

        if (id != other.id) return false
        if (externalAlbumId != other.externalAlbumId) return false
        if (path != other.path) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable value gives 0 for null, so null fields hash consistently
        // with equals.
        var result = id.hashCode()
        result = 31 * result + externalAlbumId.hashCode()
        result = 31 * result + path.hashCode()
        return result
    }

    override fun toString(): String {
        return "AssetEntity(id=$id, externalId=$externalId, externalAlbumId=$externalAlbumId, path=$path, meta=$meta)"
    }

}
