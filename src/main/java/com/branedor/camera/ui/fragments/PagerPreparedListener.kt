/*
 * Once a page's video is prepared, the player's controls are hidden. The play button is shown only
 * if its tag matches this asset's path.
 */
package com.branedor.camera.ui.fragments

import androidx.core.view.isVisible
import com.branedor.camera.ui.adapters.AssetInterface
import com.devbrackets.android.exomedia.listener.OnPreparedListener

class PagerPreparedListener(private val asset: AssetInterface,
                            private val adapter: PhotosFragment.ViewPagerAdapter,
                            private val position: Int,
                            private val holder: PhotosFragment.ViewPagerAdapter.PagerVH) : OnPreparedListener {
    override fun onPrepared() {
        holder.videoView?.videoControlsCore?.hide(false)
        // The tag is cast to String and compared with the path, so a holder now bound to another
        // asset keeps its play button hidden.
        holder.play?.isVisible = holder.play?.tag as String == asset.pathToAsset()
    }

}
