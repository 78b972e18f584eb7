/*
 * Maps any Throwable to a new default assets BaseResponse, so an RxJava stream continues instead
 * of erroring.
 */
package com.branedor.camera.ui.fragments

import com.branedor.camera.rest.models.responses.AssetsResponse
import com.branedor.common.rest.BaseResponse
import io.reactivex.functions.Function

internal object EmptyAssetsResponseOnError : Function<Throwable, BaseResponse<AssetsResponse>> {
    override fun apply(it: Throwable) = BaseResponse<AssetsResponse>()
}
