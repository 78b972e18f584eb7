/*
 * Click listener that asks the pager adapter to toggle the details overlay. Its position and
 * holder are kept but not used.
 */
package com.branedor.camera.ui.fragments

import android.view.View

class PagerDetailsClickListener(private val adapter: PhotosFragment.ViewPagerAdapter,
                                private val position: Int,
                                private val holder: PhotosFragment.ViewPagerAdapter.PagerVH) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.showDetails()
    }

}
