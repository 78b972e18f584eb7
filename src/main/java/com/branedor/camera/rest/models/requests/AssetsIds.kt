/*
 * Gson request body that sends a list of asset IDs as a JSON array under asset_ids.
 */
package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

class AssetsIds (@SerializedName(value = "asset_ids") var list: ArrayList<String>)
