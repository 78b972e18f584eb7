/*
 * Gson response model with a list of users under users, which starts empty.
 */
package com.branedor.camera.rest.models.responses

import com.branedor.camera.rest.models.pojo.User
import com.google.gson.annotations.SerializedName

class UsersResponse {

    @SerializedName("users")
    var user = ArrayList<User>()

}
