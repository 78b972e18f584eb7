/*
 * Shows a menu for a multi-selection with a single delete row. Tapping it passes R.id.delete to
 * the listener as the result and dismisses the dialog, while close only dismisses.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.branedor.common.dialogs.BaseBottomDialogFragment
import com.branedor.camera.R

class MenuMultiSelectDialog : BaseBottomDialogFragment<Int>(), View.OnClickListener {
    companion object {
        fun newInstance(): MenuMultiSelectDialog {
            return MenuMultiSelectDialog()
        }
    }

    override fun initViews(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        title.isAllCaps = true
        title.text = getString(R.string.menu)
        view.findViewById<View>(com.branedor.common.R.id.close).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.delete).setOnClickListener(this)
    }

    /**
     * Close is the only other view wired here, and it never reaches the listener, so delete is the
     * only id the listener can receive.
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
        return R.layout.dialog_multi_select_menu
    }
}
