/*
 * Base network callback that shows a progress dialog around a request and reports errors in
 * message dialogs. UI steps run only when the context is an activity of the needed kind, and other
 * contexts skip them silently. Error paths run the optional onUnsuccessful callback before any
 * dialog.
 */
package com.branedor.common.rest

import android.content.Context
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import com.branedor.common.activity.BaseActivity
import com.branedor.common.extensions.showMessageDialog
import com.google.gson.Gson
import retrofit2.Response

abstract class DialogNetworkResponseListener<T>(
    override val context: Context?,
    var showDialog: Boolean = true,
    var onUnsuccessful: (() -> Unit)? = null
) : RestFactory.NetworkResponseListener<T> {

    @CallSuper
    override fun onRequestStart() {
        // Subclasses that override this must call super, or the progress dialog never appears.
        if (showDialog) {
            (context as? BaseActivity)?.showProgressDialog()
        }
    }

    /**
     * 204 no content success response
     */
    override fun result204() {
    }


    override fun onUnsuccessfulResult(response: Response<*>) {
        // A 401 stops here only when unAuth returns true, which the default never does.
        if (response.code() == 401) {
            if (unAuth()) return
        }
        onUnsuccessful?.invoke()
        try {
            // The error body is parsed as a BaseResponse and its failure messages are joined with
            // " , ". A parse error goes to onFailure, which runs onUnsuccessful a second time.
            val errorResponse = Gson().fromJson(response.errorBody()?.string(), BaseResponse::class.java)
            (context as? AppCompatActivity)?.showMessageDialog(
                "Server error",
                errorResponse.errorsArray?.joinToString(
                    " , "
                ) { it.message })
        } catch (e: Exception) {
            e.printStackTrace()
            e.message?.let {
                onFailure(it)
            }
        }
    }

    override fun onFail() {
        super.onFail()
        onUnsuccessful?.invoke()
    }

    override fun onFailure(message: String) {
        onUnsuccessful?.invoke()
        // Only a timeout message, in any letter case, shows a dialog; other messages only run the
        // callback.
        if (message.lowercase().equals("timeout", true)) {
            (context as? AppCompatActivity)
                ?.showMessageDialog(null, "The operation timed out.")
        }
    }

    @CallSuper
    override fun onRequestFinish() {
        if (showDialog) {
            (context as? BaseActivity)?.cancelProgressDialog()
        }
    }

    open fun unAuth(): Boolean {
        return false
    }

    open fun customDialogId(): Int {
        return -1
    }
}
