/*
 * Starts an image picker from a fragment with multiple selection allowed, and tags the request
 * with a fixed code so the fragment's result callback can recognise this pick.
 */
package com.branedor.camera.managers

import android.content.Intent
import com.branedor.common.fragments.BaseFragment

class ImagePicker {
    companion object {
        /**
         * Match this against requestCode in the fragment's onActivityResult.
         */
        const val PICK_PICTURE_FROM_GALLERY = 3231

        fun openGallery(fragment : BaseFragment) {
            fragment.startActivityForResult(createGalleryIntent(true), PICK_PICTURE_FROM_GALLERY)
        }

        private fun createGalleryIntent(allowMultiple: Boolean): Intent {
            val intent = plainGalleryPickerIntent()
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)

            return intent
        }

        private fun plainGalleryPickerIntent(): Intent {
            // Get-content honours EXTRA_ALLOW_MULTIPLE, which gallery apps ignore on a pick.
            return Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
    }
}
