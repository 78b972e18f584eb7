/*
 * Handles the download menu's result. It starts the fragment's file download, then logs a
 * photo_action analytics event for the current asset.
 */
package com.branedor.camera.ui.fragments

import com.branedor.camera.utils.Analytics

class DownloadMenuResultAction(private val listener: PhotosMenuListener) : (List<String>) -> Unit {
    override fun invoke(it: List<String>) {
        listener.fragment.downloadFile()
        val asset = listener.fragment.asset
        // The list passed to invoke is not read. A null current asset still logs the event, with
        // fallback values for the URL and id.
        Analytics.logEvent(
            "photo_action", arrayOf(
                Pair("action_type", "download"),
                Pair("photo_url", asset?.pathToAsset() ?: ""),
                Pair("photo_id", asset?.id() ?: "")
            ),
            true,
            true
        )


    }
}
