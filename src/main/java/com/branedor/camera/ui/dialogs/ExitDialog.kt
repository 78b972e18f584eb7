/*
 * Confirms leaving the app. Cancel only closes the dialog, while close finishes the activity and
 * those below it with the same affinity.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.TextView
import com.branedor.camera.R
import com.branedor.common.dialogs.BaseDialogFragment

class ExitDialog: BaseDialogFragment() {
    override fun initViews(view: View) {
        view.findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.close).setOnClickListener {
            // If the dialog is no longer attached to an activity, the call does nothing.
            activity?.finishAffinity()
        }
    }

    override fun getLayoutId() = R.layout.dialog_exit

    companion object {

        fun newInstance() = ExitDialog()
    }
}
