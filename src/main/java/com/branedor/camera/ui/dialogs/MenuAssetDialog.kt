/*
 * Builds the per-asset options menu from three flags set by newInstance: admin, owner and video.
 * initViews uses them to hide the cover and profile rows and routes each row click to onClick.
 * onClick passes the view id to the listener and dismisses the dialog.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.branedor.common.dialogs.BaseBottomDialogFragment
import com.branedor.camera.R

class MenuAssetDialog : BaseBottomDialogFragment<Int>(), View.OnClickListener {

    companion object {
        fun newInstance(isAdmin: Boolean, isOwner: Boolean, isVideo: Boolean): MenuAssetDialog {
            return MenuAssetDialog()
                .setAdminRole(isAdmin)
                .setOwnerRole(isOwner)
                .setVideo(isVideo)
        }
    }

    /**
     * The default of true hides both photo-only rows if a dialog is created without newInstance.
     */
    private var isVideo = true
    private var isAdmin = false
    private var isOwner = false

    private fun setVideo(isVideo: Boolean): MenuAssetDialog {
        this.isVideo = isVideo
        return this
    }

    private fun setAdminRole(admin: Boolean): MenuAssetDialog {
        isAdmin = admin
        return this
    }

    private fun setOwnerRole(owner: Boolean): MenuAssetDialog {
        isOwner = owner
        return this
    }

    override fun initViews(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        title.isAllCaps = true
        title.text = getString(R.string.options)
        view.findViewById<View>(com.branedor.common.R.id.close).setOnClickListener(this)
        // Set-cover appears only for admins on an asset that is not a video, for example with
        // isAdmin true and isVideo false. Set-profile below needs only that the asset is not a
        // video. Each row's divider line follows the same condition as its row.
        view.findViewById<LinearLayout>(R.id.setCover).visibility = if (isAdmin && !isVideo) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.coverLine).visibility = if (isAdmin && !isVideo) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.setProfile).visibility = if (!isVideo) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.profileLine).visibility = if (isVideo) View.GONE else View.VISIBLE
        view.findViewById<LinearLayout>(R.id.setProfile).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.setCover).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.download).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.copy).setOnClickListener(this)
    }

    /**
     * Ids from download, copy, setProfile and setCover all reach the listener. Rows set to GONE
     * cannot be tapped, so their ids arrive only when they are shown.
     */
    override fun onClick(v: View) {
        if (v.id != com.branedor.common.R.id.close) {
            listener?.onResult(v.id)
        } else {
            dismiss()
        }
        dismiss()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_asset
    }
}
