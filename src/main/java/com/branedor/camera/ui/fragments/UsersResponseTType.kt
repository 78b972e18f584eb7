package com.branedor.camera.ui.fragments

import com.branedor.camera.rest.models.responses.UsersResponseT
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for a cached participants response.
 */
internal class UsersResponseTType : TypeToken<UsersResponseT>()
