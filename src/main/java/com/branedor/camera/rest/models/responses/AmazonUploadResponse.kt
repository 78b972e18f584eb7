/*
 * Gson response model that holds the returned assets and the upload URL.
 */
package com.branedor.camera.rest.models.responses

import com.branedor.camera.rest.models.pojo.Asset
import com.google.gson.annotations.SerializedName

class AmazonUploadResponse {
    @SerializedName("assets")
    var list: ArrayList<Asset> = ArrayList<Asset>()
    /**
     * Callers cannot change it because it is a val, but Gson still sets it by reflection when it
     * parses.
     */
    @SerializedName("upload_url")
    val uploadUrl: String = ""
}
