/*
 * Bottom sheet for picking a grid filter from a radio group, returning the checked button's label
 * with the matching GRID_FILTER. newInstance sets the starting filter before the view is built,
 * and initViews pre-checks the matching button. The first change after that reports the result and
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

class FilterGridDialog : BaseBottomDialogFragment<Pair<String, FilterGridDialog.Companion.GRID_FILTER>>() {

    companion object {

        /**
         * ALL has a null type, while each of the other filters carries a lowercase string.
         */
        enum class GRID_FILTER(val type: String?) {
            ALL(null),
            FAVORITES("favorites"),
            PHOTO("photo"),
            VIDEO("video")
        }

        /**
         * A null type leaves the default ALL in place.
         */
        fun newInstance(type: GRID_FILTER?) = FilterGridDialog().currentType(type)
    }

    var currentType: GRID_FILTER = GRID_FILTER.ALL

    private fun currentType(type: GRID_FILTER?): FilterGridDialog {
        if (type != null) {
            currentType = type
        }
        return this
    }

    override fun getLayoutId() = R.layout.dialog_grid_filter

    override fun initViews(view: View) {
        view.findViewById<TextView>(R.id.title).also {
            it.isAllCaps = true
            it.text = getString(R.string.show)
        }

        view.findViewById<RadioGroup>(R.id.radioGroup).also {
            val checked = when (currentType) {
                GRID_FILTER.ALL -> R.id.all
                GRID_FILTER.FAVORITES -> R.id.favorites
                GRID_FILTER.VIDEO -> R.id.video
                GRID_FILTER.PHOTO -> R.id.photo
            }
            // Checking before the change listener is installed keeps this initial selection from
            // firing a result and closing the dialog as it opens.
            it.check(checked)
        }

        view.findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }

        // Any unknown id, including -1 from a cleared group, maps to ALL.
        view.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { radioGroup, i ->
            val type = when (i) {
                R.id.all -> GRID_FILTER.ALL
                R.id.favorites -> GRID_FILTER.FAVORITES
                R.id.photo -> GRID_FILTER.PHOTO
                R.id.video -> GRID_FILTER.VIDEO
                else -> GRID_FILTER.ALL
            }
            // The first pair element is the checked button's displayed text, so the caller gets
            // the label as shown alongside the enum.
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
