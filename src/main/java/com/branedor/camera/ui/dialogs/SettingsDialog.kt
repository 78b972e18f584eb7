/*
 * Shows the app settings menu with faq, appSettings and userInfo rows. A tap on any of these
 * passes its view id to the listener and dismisses the dialog, while close only dismisses.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.TextView
import com.branedor.common.dialogs.BaseBottomDialogFragment
import com.branedor.camera.R

class SettingsDialog : BaseBottomDialogFragment<Int>(), View.OnClickListener {

    companion object {
        fun newInstance(): SettingsDialog {
            return SettingsDialog()
        }
    }

    override fun initViews(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        title.isAllCaps = true
        title.text = getString(R.string.options)
        view.findViewById<View>(com.branedor.common.R.id.close).setOnClickListener(this)
        view.findViewById<View>(R.id.faq).setOnClickListener(this)
        view.findViewById<View>(R.id.appSettings).setOnClickListener(this)
        view.findViewById<View>(R.id.userInfo).setOnClickListener(this)
    }

    /**
     * The listener receives the raw view id, so callers must compare it with R.id.faq,
     * R.id.appSettings or R.id.userInfo.
     */
    override fun onClick(v: View) {
        if (v.id != com.branedor.common.R.id.close) {
            listener?.onResult(v.id)
            dismiss()
        } else {
            dismiss()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_app_settings
    }
}
