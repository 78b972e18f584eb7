/*
 * Small extensions for checking EditText content, showing a snackbar in the theme's primary color,
 * making a multipart request body from a string, and creating a directory.
 */
package com.branedor.common.extensions

import android.util.Patterns
import android.view.View
import android.widget.EditText
import com.branedor.common.R
import com.google.android.material.snackbar.Snackbar
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

fun EditText.isNotBlank(): Boolean = !text.isBlank()
fun EditText.isBlank(): Boolean = text.isBlank()
/**
 * Blank text returns false without running the email pattern.
 */
fun EditText.hasValidEmail(): Boolean = text.toString().let { !it.isBlank() && Patterns.EMAIL_ADDRESS.matcher(it).matches() }

fun View.snack(message: String, length: Int = Snackbar.LENGTH_LONG, f: Snackbar.() -> Unit) {
    val snack = Snackbar.make(this, message, length)
    snack.view.run {
        // The background uses the color that fetchThemeColor returns for the theme's colorPrimary
        // attribute.
        this.setBackgroundColor(this@snack.context!!.fetchThemeColor(R.attr.colorPrimary))
    }
    // The caller's block runs before show, so actions or other settings it adds are in place when
    // the snackbar appears.
    snack.f()

    snack.show()
}

fun String.toRequestBodyMultiPart() = this.toRequestBody("multipart/form-data".toMediaTypeOrNull())

fun File.checkExists(): File {
    // mkdir creates only this one directory, not missing parents, and the file is returned whether
    // or not creation succeeded.
    if(!this.exists()) this.mkdir()
    return this
}

// Runs block only when the receiver is null
inline fun <T> T.guard(block: (T) -> Unit): T {
    if(this == null) {
        block(this)
    }
    return this
}
