/*
 * Presents a cancelable menu of three next steps, each reachable through both its text and its
 * icon, and reports the choice to the listener as a numeric code.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.branedor.camera.R
import com.branedor.common.dialogs.BaseDialogFragment

class WhatNextDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {
        fun newInstance() = WhatNextDialog()
    }

    override fun getLayoutId() = R.layout.dialog_what_next

    override fun initViews(view: View) {
        // All seven views share this dialog as their click handler, so onClick tells them apart by
        // view id.
        view.findViewById<ImageView>(R.id.close).setOnClickListener(this)
        view.findViewById<TextView>(R.id.takePhotoText).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.takePhotoView).setOnClickListener(this)
        view.findViewById<TextView>(R.id.uploadText).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.uploadView).setOnClickListener(this)
        view.findViewById<TextView>(R.id.inviteText).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.inviteView).setOnClickListener(this)
    }

    /**
     * Take photo reports 1, upload reports 2 and invite reports 3, while the close icon reports
     * nothing. Every handled click, close included, ends by dismissing the dialog.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.takePhotoText, R.id.takePhotoView -> {
                listener?.onResult(1)
            }
            R.id.uploadText, R.id.uploadView -> {
                listener?.onResult(2)
            }
            R.id.inviteText, R.id.inviteView -> {
                listener?.onResult(3)
            }
            R.id.close -> {}
        }
        dismiss()
    }

    override fun isCancelableDialog() = true
}
