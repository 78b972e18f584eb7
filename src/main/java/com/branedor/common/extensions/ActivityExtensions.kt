/*
 * Helpers for activities: a snackbar through the focused view, a toast, and a message dialog whose
 * three button callbacks are plain lambdas. The dialog helper builds a listener around the
 * lambdas, shows the dialog, and returns it. Toolbar helpers read private toolbar views by field
 * name.
 */
package com.branedor.common.extensions

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.branedor.common.R
import com.branedor.common.dialogs.MessageDialog
import com.google.android.material.snackbar.Snackbar

fun Activity.snack(message: String, length: Int = Snackbar.LENGTH_LONG, f: Snackbar.() -> Unit = {}) {
    // When no view has focus, currentFocus is null and nothing is shown.
    this.currentFocus?.snack(message, length, f)
}

fun Activity.toast(message: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, length).show()
}

/**
 * Button labels default to the app's ok and cancel strings, read when the function is called;
 * unused actions default to doing nothing.
 */
fun FragmentActivity.showMessageDialog(
    title: String?,
    message: String? = null,
    positiveButtonText: String = getString(R.string.dialog_ok),
    negativeButtonText: String = getString(R.string.dialog_cancel),
    shouldShowNegativeButton: Boolean = false,
    @LayoutRes
    layoutViewId: Int = R.layout.dialog_message,
    positiveAction: () -> Unit = {},
    negativeAction: () -> Unit = {},
    subAction: () -> Unit = {},
    cancelable: Boolean = true
    ): MessageDialog {
    // Arguments are passed by position in the order newInstance declares them; icon is left out,
    // so no icon is shown.
    val dialog = MessageDialog.newInstance(
        title,
        message,
        positiveButtonText,
        negativeButtonText,
        shouldShowNegativeButton,
        object : MessageDialog.MessageDialogInteractionListener {
            override fun onPositiveClick() {
                positiveAction()
            }

            override fun onNegativeClick() {
                negativeAction()
            }

            override fun subClick() {
                subAction()
            }
        },
        layoutViewId,
        cancelable

    )
    // Every dialog shown here is added under the same fixed tag, and the dialog is returned after
    // show so the caller can keep a handle on it.
    dialog.show(this.supportFragmentManager, "javaClass")
    return dialog
}

// The toolbar views below are private fields, read through reflection
fun Toolbar.navView(): View? = Toolbar::class.java.getDeclaredField("mNavButtonView")
    .also { it.isAccessible = true }
    .get(this) as View?

fun Toolbar.menuView(): View? = Toolbar::class.java.getDeclaredField("mMenuView")
    .also { it.isAccessible = true }
    .get(this) as View?

fun Toolbar.titleView(): View? = Toolbar::class.java.getDeclaredField("mTitleTextView")
    .also { it.isAccessible = true }
    .get(this) as View?
