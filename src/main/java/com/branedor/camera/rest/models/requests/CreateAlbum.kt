package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

/** A new album, sent as {"name": ...}. */
class CreateAlbum(@SerializedName(value = "name") var name: String)
