/*
 * Gson-mapped server asset that implements the AssetInterface used by UI adapters, so adapters can
 * handle it through the same calls as other assets. Most accessors return raw fields, while the
 * two date getters format takenAt or createdAt and fall back to N/A. Identity rests only on the id
 * and owner id pair.
 */
package com.branedor.camera.rest.models.pojo

import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.ui.adapters.AssetInterface
import com.branedor.common.utils.toString
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class Asset : Serializable, AssetInterface {

    @SerializedName("id")
    val id: String? = null
    /**
     * Either JSON key fills ownerId, so payloads that send user_id still map.
     */
    @SerializedName("owner_id", alternate = ["user_id"])
    val ownerId: String? = null
    @SerializedName("description")
    var description: String? = null
    @SerializedName("created_at")
    val createdAt: Date? = null
    @SerializedName("taken_at")
    val takenAt: Date? = null
    @SerializedName("image")
    val image: String? = null
    @SerializedName("image_type")
    val assetType = 0
    @SerializedName("image_mod")
    val assetModes: String? = null
    @SerializedName("album_id")
    val albumId: String? = null
    @SerializedName("favorite")
    var favorite: Int = 0
    @SerializedName("status")
    val status = 0
    @SerializedName("new")
    val new: String? = null
    @SerializedName("owner_name")
    val ownerName: String? = null

    override fun isVid(): Boolean {
        // asset type 1 marks a video
        return assetType == 1
    }

    override fun isFavorite(favorite: Int) {
        this.favorite = favorite
    }

    /**
     * Formats takenAt; a null date or a formatting exception yields N/A instead of throwing.
     */
    override fun created(): String {
        return try {
            takenAt?.toString("MMM d yyyy • h:mm a") ?: "N/A"
        } catch (e: Exception) {
            "N/A"
        }

    }

    /**
     * Applies the same format and N/A fallback as created, but to createdAt.
     */
    override fun posted(): String {
        return try {
            createdAt?.toString("MMM d yyyy • h:mm a") ?: "N/A"
        } catch (e: Exception) {
            "N/A"
        }

    }

    override fun details(): String {
        return description ?: ""
    }

    override fun setDetails(details: String) {
        this.description = details
    }

    override fun id(): String? {
        return id
    }

    override fun albumId(): String? {
        return albumId
    }

    override fun pathToAsset(): String? {
        return image
    }

    override fun owner(): String? {
        return ownerName
    }

    override fun ownerId(): String? {
        return ownerId
    }

    override fun isFav(): Boolean {
        return favorite == 1
    }

    /**
     * Marks this as the external kind: it returns itself here, null from internalAsset and true
     * from isExternalAsset, so callers can branch without casting.
     */
    override fun externalAsset(): Asset? {
        return this
    }

    override fun internalAsset(): AssetEntity? {
        return null
    }

    override fun isExternalAsset(): Boolean {
        return true
    }

    /**
     * Assets are equal when id and ownerId both match, with null matching null; favorite,
     * description and the other fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Asset

        return id == other.id && ownerId == other.ownerId
    }

    /**
     * Hashes the same two fields as equals, counting null as 0, so two assets with both fields
     * null hash to 0.
     */
    override fun hashCode(): Int {
        return (id?.hashCode() ?: 0) * 31 + (ownerId?.hashCode() ?: 0)
    }
}
