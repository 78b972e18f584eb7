/*
 * Click listener for a pager page that asks the adapter to toggle the details overlay. The asset,
 * position and holder it keeps are not read by onClick.
 */
package com.branedor.camera.ui.fragments

import android.view.View
import com.branedor.camera.ui.adapters.AssetInterface

class PagerAssetDetailsClickListener(private val asset: AssetInterface,
                                     private val adapter: PhotosFragment.ViewPagerAdapter,
                                     private val position: Int,
                                     private val holder: PhotosFragment.ViewPagerAdapter.PagerVH) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.showDetails()
    }
}
