/*
 * When a page's video finishes, it is rewound and paused. The play overlay and the details are
 * shown, and the player's own controls are hidden.
 */
package com.branedor.camera.ui.fragments

import androidx.core.view.isVisible
import com.devbrackets.android.exomedia.listener.OnCompletionListener

class PagerCompletionListener(private val adapter: PhotosFragment.ViewPagerAdapter,
                              private val position: Int,
                              private val holder: PhotosFragment.ViewPagerAdapter.PagerVH) : OnCompletionListener {
    override fun onCompletion() {
        // Calling restart and then pause at once leaves the video stopped at its start, ready for
        // the play button.
        holder.videoView.restart()
        holder.playLayout?.isVisible = true
        holder.videoView.pause()
        holder.play?.isVisible = true
        holder.videoView.videoControlsCore?.hide(true)
        adapter.showDetails(true)
    }
}
