/*
 * Shows per-member actions for one album participant. newInstance stores the album and the user.
 * initViews titles the dialog with the user's name and sets the role row's label and icon from the
 * user's role. onClick hands the tapped row's id to the listener and then dismisses.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.models.pojo.User
import com.branedor.common.dialogs.BaseBottomDialogFragment
import com.branedor.camera.R

class MenuAlbumRoleDialog : BaseBottomDialogFragment<Int>(), View.OnClickListener {

    private var album: AlbumEntity? = null
    private var user: User? = null

    companion object {
        fun newInstance(album: AlbumEntity, user: User): MenuAlbumRoleDialog {
            return MenuAlbumRoleDialog().albumData(album, user)
        }
    }

    private fun albumData(album: AlbumEntity, user: User): MenuAlbumRoleDialog {
        this.album = album
        this.user = user
        return this
    }

    override fun initViews(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        title.isAllCaps = true
        title.text = user?.name.toString()
        view.findViewById<View>(com.branedor.common.R.id.close).setOnClickListener(this)
        // The same setAdmin id is returned whether the row reads set or dismiss, so the receiver
        // must check the user's current role to know which action was meant.
        view.findViewById<LinearLayout>(R.id.setAdmin).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.viewUser).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.removeUser).setOnClickListener(this)
        // Only the admin role counts. Any other role, or a null user, gets the set-as-admin label
        // here and icon below, so keep both conditions matching.
        view.findViewById<TextView>(R.id.roleTextView).text =
            if (user?.role == AlbumEntity.ROLE.ADMIN.ordinal)
                "Dismiss as admin"
            else
                "Set as Admin"
        view.findViewById<ImageView>(R.id.roleImageView).setImageResource(
            if (user?.role == AlbumEntity.ROLE.ADMIN.ordinal) R.drawable.ic_remove_from_admin else R.drawable.ic_set_as_admin)
    }

    /**
     * Any id other than close goes to the listener as the result, which means setAdmin, viewUser
     * or removeUser.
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
        return R.layout.dialog_album_role
    }
}
