/*
 * A common view of a displayable asset, backed by a local AssetEntity or a remote Asset, giving
 * its paths, owner, dates, and video and favorite flags.
 */
package com.branedor.camera.ui.adapters

import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.rest.models.pojo.Asset

interface AssetInterface {
    fun pathToAsset(): String?
    fun owner(): String?
    fun ownerId(): String?
    fun posted(): String?
    fun created(): String?
    fun id(): String?
    fun details(): String?
    fun albumId(): String?
    fun isVid(): Boolean
    fun internalAsset(): AssetEntity?
    fun externalAsset(): Asset?
    fun isExternalAsset(): Boolean
    fun isFav(): Boolean
    /**
     * Takes an Int flag to set the state, while isFav reads it.
     */
    fun isFavorite(favorite: Int)
    fun setDetails(details: String)
}
