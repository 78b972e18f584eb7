/*
 * Network listener that toggles a given view instead of the dialog; its overrides skip super, so
 * no dialog appears.
 */
package com.branedor.common.rest

import android.content.Context
import android.view.View

abstract class ProgressBarNetworkResponseListener<T>(
    context: Context,
    private val progressView: View
) : DialogNetworkResponseListener<T>(context) {

    override fun onRequestStart() {
        progressView.visibility = View.VISIBLE
    }

    override fun onRequestFinish() {
        progressView.visibility = View.GONE
    }
}
