/*
 * Bottom sheet for choosing between recently posted and recently taken grid ordering, returning
 * the checked button's text with the GRID_SORT value. A null sort passed to newInstance keeps
 * POSTED, and initViews pre-checks the matching button. The first change reports the result and
 * dismisses.
 */
package com.branedor.camera.ui.dialogs.sf

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.branedor.camera.R
import com.branedor.common.dialogs.BaseBottomDialogFragment
import kotlin.Pair

class SortByGridDialog : BaseBottomDialogFragment<Pair<String, SortByGridDialog.Companion.GRID_SORT>>() {

    companion object {

        enum class GRID_SORT(val type: String) {
            POSTED("recently_posted"),
            TAKEN("recently_taken")
        }

        fun newInstance(sort: GRID_SORT?) = SortByGridDialog().currentType(sort)
    }

    var currentType: GRID_SORT = GRID_SORT.POSTED

    private fun currentType(type: GRID_SORT?): SortByGridDialog {
        if (type != null) {
            currentType = type
        }
        return this
    }

    override fun getLayoutId() = R.layout.dialog_grid_sort

    override fun initViews(view: View) {
        view.findViewById<TextView>(R.id.title).also {
            it.isAllCaps = true
            it.text = "SORT BY"
        }

        view.findViewById<RadioGroup>(R.id.radioGroup).also {
            val checked = when (currentType) {
                GRID_SORT.POSTED -> R.id.posted
                GRID_SORT.TAKEN -> R.id.taken
            }
            // Selecting before the listener is attached keeps the initial check from emitting a
            // result.
            it.check(checked)
        }

        view.findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }

        // Any other id, including -1 from a cleared group, maps to POSTED, the same as the
        // default.
        view.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { radioGroup, i ->
            val type = when (i) {
                R.id.taken -> GRID_SORT.TAKEN
                R.id.posted -> GRID_SORT.POSTED
                else -> GRID_SORT.POSTED
            }
            listener?.onResult(
                Pair(
                    view.findViewById<View>(i).let { (it as RadioButton).text.toString() },
                    type
                )
            )
            // Dismissing right after reporting makes the sheet single-choice, so one change ends
            // it.
            dismiss()
        }
    }
}
