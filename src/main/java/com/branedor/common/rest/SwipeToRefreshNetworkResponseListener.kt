/*
 * Shows a SwipeRefreshLayout spinner while a request runs, turning it on at onRequestStart and off
 * at onRequestFinish. A null view means no indicator is shown.
 */
package com.branedor.common.rest

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

abstract class SwipeToRefreshNetworkResponseListener<T : Any?>(override val context: Context, protected val progressView: SwipeRefreshLayout?) : DialogNetworkResponseListener<T>(context) {
    override fun onRequestStart() {
        progressView?.isRefreshing = true
    }

    override fun onRequestFinish() {
        progressView?.isRefreshing = false
    }
}
