/*
 * Play button handler that toggles the page's video. Pausing shows the play overlay, the play
 * button and the details; starting hides them.
 */
package com.branedor.camera.ui.fragments

import android.view.View
import androidx.core.view.isVisible

class PagerPlayClickListener(private val adapter: PhotosFragment.ViewPagerAdapter,
                             private val position: Int,
                             private val holder: PhotosFragment.ViewPagerAdapter.PagerVH) : View.OnClickListener {
    override fun onClick(v: View) {
        // An exception thrown while toggling is printed and does not leave the click handler.
        try {
            // A null isPlaying is not true, so it counts as stopped and the video starts.
            if (holder.videoView?.isPlaying == true) {
                holder.playLayout?.isVisible = true
                holder.videoView.pause()
                holder.play.visibility = View.VISIBLE
                adapter.showDetails(true)
            } else {
                holder.videoView?.start()
                holder.play.visibility = View.GONE
                holder.playLayout?.isVisible = false
                adapter.showDetails(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
