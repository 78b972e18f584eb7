/*
 * Shows an album options menu whose rows depend on two inputs: the deleteViewShown flag given to
 * newInstance and UserStorage.isIncognito, read while the views are built. initViews uses both to
 * hide rows together with their divider lines, and makes this dialog the click listener for each
 * row. onClick passes the tapped row's view id to the listener as an Int result and then dismisses
 * the dialog.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.branedor.camera.model.UserStorage
import com.branedor.common.dialogs.BaseBottomDialogFragment
import com.branedor.camera.R

class MenuAlbumDialog : BaseBottomDialogFragment<Int>(), View.OnClickListener {
    /**
     * Read only in initViews, so it must be set through newInstance before the views are built.
     */
    private var deleteViewShown = false

    companion object {
        fun newInstance(isDeleteViewShown: Boolean): MenuAlbumDialog {
            return MenuAlbumDialog().setIsDeleteViewShown(isDeleteViewShown)
        }
    }

    private fun setIsDeleteViewShown(deleteViewShown: Boolean): MenuAlbumDialog {
        this.deleteViewShown = deleteViewShown
        return this
    }

    override fun initViews(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        title.isAllCaps = true
        title.text = getString(R.string.options)
        view.findViewById<View>(com.branedor.common.R.id.close).setOnClickListener(this)
        view.findViewById<View>(R.id.info).setOnClickListener(this)
        view.findViewById<View>(R.id.createAlbum).setOnClickListener(this)
        view.findViewById<View>(R.id.select).setOnClickListener(this)
        // The user profile row and its line are shown only for a user who is not incognito.
        view.findViewById<LinearLayout>(R.id.userProfile).visibility = if (!UserStorage.isIncognito) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.userProfileLine).visibility = if (!UserStorage.isIncognito) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.userProfile).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.bubble).visibility = if (!deleteViewShown) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.bubbleLine).visibility = if (!deleteViewShown) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.bubble).setOnClickListener(this)
        // Info ends up visible only when deleteViewShown is false and the user is not incognito.
        // With deleteViewShown false and incognito true, the block below turns this VISIBLE into
        // GONE. With deleteViewShown true it stays GONE whatever the incognito state.
        view.findViewById<LinearLayout>(R.id.info).visibility = if (!deleteViewShown) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.infoLine).visibility = if (!deleteViewShown) View.VISIBLE else View.GONE
        if (!deleteViewShown) {
            // Info entry is additionally hidden for incognito users
            view.findViewById<LinearLayout>(R.id.info).visibility = if (!UserStorage.isIncognito) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.infoLine).visibility = if (!UserStorage.isIncognito) View.VISIBLE else View.GONE
        }
        view.findViewById<LinearLayout>(R.id.info).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.about).setOnClickListener(this)
    }

    /**
     * Every row id except close is forwarded, so the receiver tells the choice apart by comparing
     * the Int with R.id values such as createAlbum or select.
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
        return R.layout.dialog_album_menu
    }
}
