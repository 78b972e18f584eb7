/*
 * Shows a Snackbar on this fragment's view, but only when the message is not empty and the view
 * exists.
 */
package com.branedor.common.extensions

import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

fun Fragment.snack(
    message: String,
    length: Int = Snackbar.LENGTH_LONG,
    f: Snackbar.() -> Unit = {}
) {
    if(message.isNotEmpty()){
        view?.let {
            // Passes the length and the configuration block unchanged to the View-level snack
            // extension.
            it.snack(message, length, f)
        }
    }
}
