package com.branedor.camera.rest.models.requests

import com.google.gson.annotations.SerializedName

/** This device's FCM token (null when unsubscribing) and its id. */
class NotificationFcmRequest(
    @SerializedName(value = "token") var token: String?,
    @SerializedName(value = "device_id") var deviceId: String?
)
