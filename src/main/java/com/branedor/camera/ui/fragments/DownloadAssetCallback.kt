/*
 * Request callback for the fetch2 library; call ignores the request it is given.
 */
package com.branedor.camera.ui.fragments

import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.Func

object DownloadAssetCallback : Func<Request> {
    override fun call(it: Request) {}
}
