package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

/** Sent as {"asset_id": ...}, e.g. the asset that becomes an album's cover. */
class AssetId(@SerializedName(value = "asset_id") var id: String)
