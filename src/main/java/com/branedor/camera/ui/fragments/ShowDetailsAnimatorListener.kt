/*
 * Animator listener that acts only when the details animation ends. It sets the top and bottom
 * containers and the share view to the given flag. The trash view is shown only if the flag is set
 * and the fragment allows deletion.
 */
package com.branedor.camera.ui.fragments

import android.animation.Animator
import androidx.core.view.isVisible

class ShowDetailsAnimatorListener(private val adapter: PhotosFragment.ViewPagerAdapter, private val forcedShowHide: Boolean) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
        adapter.fragment.topHoverContainer?.isVisible = forcedShowHide
        adapter.fragment.bottomInfoContainer?.isVisible = forcedShowHide
        // Unlike ShowDetailsVisibilityListener, the share view here does not depend on the asset
        // being external.
        adapter.fragment.shareView?.isVisible = forcedShowHide
        adapter.fragment.trashView?.isVisible = forcedShowHide && adapter.fragment.canDelete()
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }

}
