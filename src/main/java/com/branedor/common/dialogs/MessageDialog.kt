/*
 * Shows a dialog fragment with an optional icon, title and message, a positive button and a
 * negative button that is shown only on request. newInstance copies its arguments into the
 * fragment's fields before it is shown, initViews applies them to the inflated layout, and onClick
 * passes each button press to the interaction listener and then dismisses. The listener comes from
 * newInstance or setOnAnswerInterface; with none set, a click only closes the dialog.
 */
package com.branedor.common.dialogs

import android.view.View
import androidx.annotation.LayoutRes
import androidx.annotation.RawRes
import com.branedor.common.R
import kotlinx.android.synthetic.main.dialog_message.view.*

open class MessageDialog : BaseDialogFragment(), View.OnClickListener {

    // Another layout can be given here, but it must hold every view id that initViews reads; only
    // subMessage may be absent.
    @LayoutRes
    var layoutViewId: Int = R.layout.dialog_message

    @LayoutRes
    override fun getLayoutId() = layoutViewId

    override fun initViews(view: View) {
        // When the flag is false the button's visibility is left as the layout sets it.
        if (shouldShowNegativeButton)
            view.dialogNegativeButton.visibility = View.VISIBLE
        // Each optional part is shown only when non-null: with icon null, title "Error" and
        // message null, only the title is shown and the other two are GONE.
        icon?.let {
            view.iconTitle.setImageResource(it)
            view.iconTitle.visibility = View.VISIBLE
        } ?: view.iconTitle.setVisibility(View.GONE)
        title?.let {
            view.dialogTitleTextView.visibility = View.VISIBLE
            view.dialogTitleTextView.text = it
        } ?: view.dialogTitleTextView.setVisibility(View.GONE)
        message?.let {
            view.dialogMessageTextView.visibility = View.VISIBLE
            view.dialogMessageTextView.text = it
        } ?: view.dialogMessageTextView.setVisibility(View.GONE)
        // Both labels are set even when the negative button stays hidden.
        view.dialogPositiveButton.text = positiveButtonText
        view.dialogNegativeButton.text = negativeButtonText
        view.dialogPositiveButton.setOnClickListener(this)
        view.dialogNegativeButton.setOnClickListener(this)
        // Not every layout has a sub message view
        view.subMessage?.setOnClickListener(this)
    }

    interface MessageDialogInteractionListener {
        fun onPositiveClick()
        fun onNegativeClick()

        /**
         * Has an empty default, so implementers need only the two button callbacks.
         */
        fun subClick() {}
    }

    // Replaces any listener passed to newInstance; onClick reads the field at click time, so it
    // only has to be set before a button is pressed.
    fun setOnAnswerInterface(interactionListener: MessageDialogInteractionListener) {
        dialogInteractionListener = interactionListener
    }

    companion object {
        fun newInstance(
                title: String?,
                message: String?,
                positiveButtonText: String,
                negativeButtonText: String,
                shouldShowNegativeButton: Boolean = false,
                actionListener: MessageDialogInteractionListener? = null,
                @LayoutRes layoutViewId: Int = R.layout.dialog_message,
                cancelable: Boolean = true,
                @RawRes icon: Int? = null
        ) = MessageDialog().apply {
            this.layoutViewId = layoutViewId
            this.title = title
            this.icon = icon
            this.message = message
            // With false, the back key and outside touches do not close the dialog, so it closes
            // only through a button.
            isCancelable = cancelable
            this.positiveButtonText = positiveButtonText
            this.negativeButtonText = negativeButtonText
            this.shouldShowNegativeButton = shouldShowNegativeButton
            this.dialogInteractionListener = actionListener
        }
    }

    protected var shouldShowNegativeButton = false

    protected var dialogInteractionListener: MessageDialogInteractionListener? = null

    // Clicks from any other view are ignored; a handled click calls the listener first and then
    // dismisses.
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.dialogPositiveButton -> {
                dialogInteractionListener?.onPositiveClick()
                dismiss()
            }

            R.id.dialogNegativeButton -> {
                dialogInteractionListener?.onNegativeClick()
                dismiss()
            }

            R.id.subMessage -> {
                dialogInteractionListener?.subClick()
                dismiss()
            }
        }
    }
}
