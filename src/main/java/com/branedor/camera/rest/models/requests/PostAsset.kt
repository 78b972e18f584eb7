/*
 * Gson request body for posting an asset: album IDs, an optional description and name, a taken_at
 * string and an integer image_type.
 */
package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

class PostAsset (@SerializedName(value = "album_ids") var list: List<String>,
                 @SerializedName(value = "description") var description: String? = null,
                 @SerializedName(value = "taken_at") var takenAt: String?,
                 @SerializedName(value = "image_type") var imageType: Int,
                 @SerializedName(value = "name") var name: String? = null){

    /**
     * This constructor is for a single album: it wraps the ID in a one-element list, so album_ids
     * is still sent as an array.
     */
    constructor(id: String, description: String?=null, takenAt: String?,imageType: Int, name: String?=null) : this(arrayListOf(id), description,takenAt,imageType, name)
}
