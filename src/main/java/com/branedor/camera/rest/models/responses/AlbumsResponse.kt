/*
 * Gson response model for a list of albums; when the key is missing, the list stays empty and is
 * not null.
 */
package com.branedor.camera.rest.models.responses

import com.branedor.camera.rest.models.pojo.Album
import com.google.gson.annotations.SerializedName

class AlbumsResponse {
    @SerializedName("albums")
    var albums: ArrayList<Album> = ArrayList<Album>()
}
