/*
 * Loads an image into an ImageView with Glide, showing a thumbnail from the same URL with "-tbn"
 * appended until the full image, cached on disk, arrives.
 */
package com.branedor.common.utils

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class Loader {
    companion object {
        fun load(view: View?, urlStr: String?, target: ImageView, res: Int) {
            val thumbnailRequest = Glide.with(view ?: target).load("$urlStr-tbn")
            Glide.with(view ?: target).load(urlStr).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .thumbnail(thumbnailRequest).into(target)
        }
    }
}
