/*
 * Gson response model that holds the IDs the server reports as deleted.
 */
package com.branedor.camera.rest.models.responses

import com.google.gson.annotations.SerializedName

data class MassDeleteResponse(@SerializedName("deleted_ids") var list: ArrayList<String>)
