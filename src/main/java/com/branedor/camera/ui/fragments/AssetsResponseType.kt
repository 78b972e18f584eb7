package com.branedor.camera.ui.fragments

import com.branedor.camera.rest.models.responses.AssetsResponse
import com.branedor.common.rest.BaseResponse
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for a cached album assets response.
 */
internal class AssetsResponseType : TypeToken<BaseResponse<AssetsResponse>>()
