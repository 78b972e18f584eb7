/*
 * Gson response model with two asset lists, one from assets and one from pending_assets.
 */
package com.branedor.camera.rest.models.responses

import com.branedor.camera.rest.models.pojo.Asset
import com.google.gson.annotations.SerializedName

class AssetsResponse{
    @SerializedName("assets")
    val assets = ArrayList<Asset>()

    /**
     * This list is separate from assets, and both lists start empty.
     */
    @SerializedName("pending_assets")
    val pendingAssets = ArrayList<Asset>()
}
