/*
 * A base centered dialog with a shaped window background and no title. Subclasses supply the
 * layout and bind the views. A shared static holds the dialog shown last: showing a new one
 * dismisses it, and onDestroy releases it. Results go to a listener typed as Any.
 */
package com.branedor.common.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.branedor.common.R
import com.branedor.common.utils.ResultListener

abstract class BaseDialogFragment : DialogFragment() {

    companion object {
        private var latestDialog: BaseDialogFragment? = null
    }

    /**
     * These are texts and an icon that subclasses fill in and display; this class does not read
     * them.
     */
    protected var icon: Int? = null
    protected var title: String? = null
    protected var message: String? = null

    protected var positiveButtonText: String? = null
    protected var negativeButtonText: String? = null

    var listener: ResultListener<Any>? = null

    protected open fun getBackgroundWindowId(): Int {
        // This is the window background; a subclass overrides it to change the dialog's shape.
        return R.drawable.dialog_shape
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(getLayoutId(), container)
        dialog?.window?.setBackgroundDrawableResource(getBackgroundWindowId())
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(isCancelableDialog())
        initViews(mainView)
        return mainView
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            // The previous dialog is dismissed while it is still added.
            if (latestDialog?.isAdded == true) {
                latestDialog?.dismiss()
            }
            latestDialog = this
            // If the state is already saved, the exception is swallowed and the dialog is not
            // shown, although latestDialog already points to it.
            super.show(manager, tag)
        } catch (ignore: IllegalStateException) {
            //Can not perform this action after onSaveInstanceState
        }
    }

    fun show(manager: FragmentManager): BaseDialogFragment {
        // This goes through the tracked show with the class name as tag, and returns this so calls
        // can be chained.
        show(manager, javaClass.simpleName)
        return this
    }

    protected abstract fun getLayoutId(): Int

    protected abstract fun initViews(v: View)

    fun withListener(listener: ResultListener<Any>?): BaseDialogFragment {
        this.listener = listener
        return this
    }

    protected open fun isCancelableDialog(): Boolean {
        // With the default false, a touch outside does not close the dialog.
        return false
    }

    /** A dialog that is gone is no longer held as the latest one. */
    override fun onDestroy() {
        if (latestDialog === this) latestDialog = null
        super.onDestroy()
    }

}
