/*
 * Request body for the favorite flag, which is sent as 1 or 0 and not as a JSON boolean.
 */
package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

class UpdateAssetRequest(fav:Boolean) {
    @SerializedName("is_favorite")
    var fav:Int = if (fav) 1 else 0
}
