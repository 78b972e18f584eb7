/*
 * A base bottom-sheet dialog that returns a typed result through a ResultListener. onCreateView
 * inflates the subclass layout, drops the title, sets outside-touch cancelling and dims the screen
 * behind the dialog, then lets the subclass wire its views. onStart makes the sheet wrap its
 * content and, after layout, sets the peek height. A shared static tracks the last dialog shown so
 * that showing a new one closes the old one.
 */
package com.branedor.common.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager

import com.branedor.common.R
import com.branedor.common.utils.ResultListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomDialogFragment<T> : BottomSheetDialogFragment() {

    companion object {
        /**
         * This is shared by all subclasses, so a newly shown bottom dialog of any type dismisses
         * the previous one.
         */
        private var latestDialog: BaseBottomDialogFragment<*>? = null
    }

    var listener: ResultListener<T>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutId(), container)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(isCancelableDialog())
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        initViews(view)
        return view
    }

    override fun onStart() {
        super.onStart()

        val bottomSheet = dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        bottomSheet?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // This is posted so that it runs after layout, when measuredHeight is known.
        view?.post {
            val parent = requireView().parent as View
            val params = parent.layoutParams as CoordinatorLayout.LayoutParams
            val behavior = params.behavior as BottomSheetBehavior<*>?
            if (behavior != null) {
                // The peek height is the measured height divided by heightOfBaseDisplaying: 900 px
                // divided by the default 1 shows all 900, and divided by 3 shows 300.
                behavior.peekHeight = requireView().measuredHeight / heightOfBaseDisplaying()
            }
            // Color 0 is transparent, so the container behind the sheet shows no background.
            parent.setBackgroundColor(0)
        }

    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Every show through this overload makes the fragment non-cancelable, overriding any
        // earlier setting.
        isCancelable = false
        try {
            // The previous dialog is dismissed while it is still added.
            if (latestDialog?.isAdded == true) {
                latestDialog?.dismiss()
            }
            latestDialog = this
            // If the state is already saved, the exception is swallowed and the dialog simply does
            // not appear.
            super.show(manager, tag)
        } catch (ignore: IllegalStateException) {
            //Can not perform this action after onSaveInstanceState
        }
    }

    fun show(manager: FragmentManager): BaseBottomDialogFragment<T> {
        // This overload commits right away with showNow, using the class name as the tag. It skips
        // latestDialog tracking, the isCancelable change and the exception guard.
        super.showNow(manager, javaClass.simpleName)
        return this
    }

    protected abstract fun getLayoutId(): Int

    protected abstract fun initViews(v: View)

    fun withListener(listener: ResultListener<T>?): BaseBottomDialogFragment<T> {
        this.listener = listener
        return this
    }

    protected open fun isCancelableDialog(): Boolean {
        return true
    }

    /**
     * This is used as an integer divisor, so it must not be zero.
     */
    open fun heightOfBaseDisplaying(): Int {
        return 1
    }
}
