/*
 * Runnable that refreshes the fragment after an asset has loaded. The menu item is shown only for
 * an external current asset, and the page at the index is redrawn.
 */
package com.branedor.camera.ui.fragments

import com.branedor.camera.bus.EventAssetLoaded

class UploadRefreshRunnable(private val index: Int, private val fragment: PhotosFragment, private val eventAssetLoaded: EventAssetLoaded) : Runnable {
    override fun run() {
        fragment.menuItem?.setVisible(fragment.asset?.isExternalAsset() == true)
        // Only the page at the index is rebound; eventAssetLoaded is kept but not read.
        fragment.adapter.notifyItemChanged(index)
    }

}
