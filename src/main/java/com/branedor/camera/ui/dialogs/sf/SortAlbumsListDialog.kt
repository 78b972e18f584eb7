/*
 * Bottom sheet for choosing an album list order by name, last viewed or last updated, returning
 * the checked button's text together with the TYPE_SORT value. newInstance passes in the current
 * order, initViews shows it as the pre-checked button, and the first change reports the result and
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

class SortAlbumsListDialog : BaseBottomDialogFragment<Pair<String, SortAlbumsListDialog.Companion.TYPE_SORT>>() {

    companion object {

        enum class TYPE_SORT {
            NAME,
            VIEWED,
            UPDATED
        }

        fun newInstance(type: TYPE_SORT) = SortAlbumsListDialog().currentType(type)
    }

    var currentType: TYPE_SORT = TYPE_SORT.NAME

    /**
     * This setter takes a non-null type, so every instance built by newInstance overrides the NAME
     * default.
     */
    private fun currentType(type: TYPE_SORT): SortAlbumsListDialog {
        currentType = type
        return this
    }

    override fun getLayoutId() = R.layout.dialog_albums_list_sort

    override fun initViews(view: View) {
        view.findViewById<TextView>(R.id.title).also {
            it.isAllCaps = true
            it.text = "SORT BY"
        }

        view.findViewById<RadioGroup>(R.id.radioGroup).also {
            val checked = when (currentType) {
                TYPE_SORT.NAME -> R.id.nameAZ
                TYPE_SORT.UPDATED -> R.id.updated
                TYPE_SORT.VIEWED -> R.id.viewed
            }
            // Checking before the listener is attached keeps the preset selection from being
            // reported as a user choice.
            it.check(checked)
        }

        view.findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }

        // Ids outside the three buttons, such as -1 for a cleared group, fall back to VIEWED.
        view.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { radioGroup, i ->
            val type = when (i) {
                R.id.nameAZ -> TYPE_SORT.NAME
                R.id.updated -> TYPE_SORT.UPDATED
                R.id.viewed -> TYPE_SORT.VIEWED
                else -> TYPE_SORT.VIEWED
            }
            listener?.onResult(
                Pair(
                    view.findViewById<View>(i).let { (it as RadioButton).text.toString() },
                    type
                )
            )
            dismiss()
        }
    }
}
