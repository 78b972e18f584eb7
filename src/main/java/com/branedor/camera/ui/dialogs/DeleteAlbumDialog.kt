/*
 * Confirms the deletion of an album. newInstance sets two flags through chained setters, and
 * initViews uses them to choose the warning text and to report a confirmed delete through the
 * listener.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.TextView
import com.branedor.camera.R
import com.branedor.common.dialogs.BaseDialogFragment

class DeleteAlbumDialog: BaseDialogFragment() {

    private var lastUser: Boolean = false
    private var hasSomeImages = false

    private fun setIsLastUser(lastUser: Boolean): DeleteAlbumDialog {
        this.lastUser = lastUser
        return this
    }

    private fun setHasSomeImages(hasSomeImages: Boolean): DeleteAlbumDialog {
        this.hasSomeImages = hasSomeImages
        return this
    }

    override fun initViews(view: View) {
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }

        // The layout's message is replaced only when both flags are true: the user is the last
        // participant and the album has images.
        if (lastUser && hasSomeImages) {
            view.findViewById<TextView>(R.id.message).text = "No other participants. Photos may be lost."
        }

        // Delete reports true before closing, while cancel closes without reporting anything.
        view.findViewById<TextView>(R.id.delete).setOnClickListener { listener?.onResult(true); dismiss() }
    }

    override fun getLayoutId() = R.layout.dialog_delete_album

    companion object {

        fun newInstance(isLastUser: Boolean, hasSomeImages: Boolean) = DeleteAlbumDialog()
            .setIsLastUser(isLastUser)
            .setHasSomeImages(hasSomeImages)
    }
}
