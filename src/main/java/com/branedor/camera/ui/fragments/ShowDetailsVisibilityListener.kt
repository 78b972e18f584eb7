/*
 * Animator listener that applies the show flag when the details animation ends. The share and
 * trash views also need an external asset and permission to delete. The other callbacks do
 * nothing.
 */
package com.branedor.camera.ui.fragments

import android.animation.Animator
import androidx.core.view.isVisible

class ShowDetailsVisibilityListener(private val adapter: PhotosFragment.ViewPagerAdapter, private val show: Boolean) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        adapter.fragment.topHoverContainer?.isVisible = show
        adapter.fragment.bottomInfoContainer?.isVisible = show
        // Share needs an external asset; a null asset is not true, so the view is hidden.
        adapter.fragment.shareView?.isVisible = (show && adapter.fragment.asset?.isExternalAsset() == true)
        adapter.fragment.trashView?.isVisible = show && adapter.fragment.canDelete()
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
