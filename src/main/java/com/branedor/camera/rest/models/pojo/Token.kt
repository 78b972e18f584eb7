/*
 * Wraps one nullable token string filled from the JSON token field.
 */
package com.branedor.camera.rest.models.pojo

import com.google.gson.annotations.SerializedName

class Token(@field:SerializedName("token")
            var token: String?)
