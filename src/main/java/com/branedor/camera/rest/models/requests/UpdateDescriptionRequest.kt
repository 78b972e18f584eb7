package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

/** An asset's new description. */
class UpdateDescriptionRequest(@SerializedName(value = "description") var description: String)
