/*
 * Gson request body that lists the target album IDs under to_album_ids.
 */
package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

class CopyRequest (@SerializedName(value = "to_album_ids") var array: ArrayList<String>)
