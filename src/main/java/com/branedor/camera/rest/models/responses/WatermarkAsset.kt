package com.branedor.camera.rest.models.responses

import com.google.gson.annotations.SerializedName

/** An asset to download for sharing: its id and the address of the file. */
class WatermarkAsset(
    @SerializedName("id") var id: String?,
    @SerializedName("url") var url: String?,
    @SerializedName("is_video") var isVideo: Boolean = false
)
