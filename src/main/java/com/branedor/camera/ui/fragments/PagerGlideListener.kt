/*
 * Glide request listener for a pager page. It hides the page's progress bar once the image load
 * ends, whether the load fails or succeeds.
 */
package com.branedor.camera.ui.fragments

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.branedor.camera.ui.adapters.AssetInterface

class PagerGlideListener(private val asset: AssetInterface,
                         private val adapter: PhotosFragment.ViewPagerAdapter,
                         private val position: Int, private val holder: PhotosFragment.ViewPagerAdapter.PagerVH) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        holder.progressBar?.visibility = View.GONE
        // Returning false lets Glide go on with its usual failure handling, such as showing an
        // error drawable if one is set.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        holder.progressBar?.visibility = View.GONE
        // Returning false lets Glide put the loaded drawable into the target itself.
        return false
    }
}
