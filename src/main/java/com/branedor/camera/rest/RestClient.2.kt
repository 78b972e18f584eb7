package com.branedor.camera.rest

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.branedor.camera.App
import com.branedor.camera.R
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.common.extensions.isOnline
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.fragments.BasePullToRefreshFragment
import com.branedor.common.rest.BaseResponse
import com.branedor.common.rest.DialogNetworkResponseListener
import com.branedor.common.rest.ErrorResponse
import com.branedor.common.rest.RestFactory
import com.branedor.common.utils.Utils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Response

fun FragmentActivity.getClient(): RestClient {
    return RestImp.getInstance().getClient()
}

fun <T> FragmentActivity.enqueue(
    call: Call<T>?,
    result: RestFactory.NetworkResponseListener<T>,
    checkConnection: Boolean = true
) {
    // A null call is dropped without telling the listener.
    if (call == null) return
    // In incognito mode nothing is sent; the listener is only told the request has finished.
    if (UserStorage.isIncognito) {
        result.onRequestFinish()
        return
    }
    // Modifying requests need a connection; on failure the user can retry from a dialog
    if (call.request().method()
            .equals("POST", true) || call.request().method().equals("UPDATE", true) || call.request().method()
            .equals("DELETE", true)
    ) {
        // Both the app-wide flag and the live check must report online; passing checkConnection as
        // false sends the request to the no-connection branch instead.
        if (App.isOnline && checkConnection && isOnline()) {
            RestImp.getInstance().enqueue(call, result)
        } else {
            // The listener fails first, so its loading state ends before the dialog shows.
            result.onFail()
            showMessageDialog(
                getString(R.string.no_internet_connection), null, getString(R.string.dialog_retry),
                getString(R.string.dialog_cancel), justShow = true, onNegativeCallback = { enqueue(call, result) }
            )
        }
    } else {
        RestImp.getInstance().enqueue(call, result)
    }
}

fun <T> FragmentActivity.dialogNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun result204() {
            super.result204()
            // A 204 has no body, so the callback gets null.
            function.invoke(null)
        }

        // Drops the stored session and local data, then restarts the app
        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            // The tables are cleared off the main thread, and the restart is posted back to the
            // main looper only after clearing ends, so the app never restarts with old rows.
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    // The listener may outlive its screen, so no restart happens if the context is
                    // gone by then.
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            // True marks the 401 as handled; see how onUnsuccessfulResult below returns early on
            // it.
            return true
        }
    }
}

fun <T> AppCompatActivity.dialogFullNetworkListener(
    show: Boolean = true,
    function: (data: T) -> Unit,
    onUnsuccessful: (() -> Unit)? = null
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this, show, onUnsuccessful) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}

fun <T> Fragment.dialogFullNetworkListener(
    show: Boolean = true,
    function: (data: T) -> Unit,
    onUnsuccessful: (() -> Unit)? = null
): DialogNetworkResponseListener<T> {
    // The context is read when the listener is made, so it is null if the fragment is not attached
    // yet.
    return object : DialogNetworkResponseListener<T>(this.context, show, onUnsuccessful) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}

fun <T> Fragment.enqueue(
    call: Call<T>?,
    result: RestFactory.NetworkResponseListener<T>
) {
    // Does nothing when the fragment is detached, and the listener is never called.
    activity?.enqueue(call, result)
}

fun Fragment.getClient(): RestClient? {
    // Null when the fragment has no activity.
    return activity?.getClient()
}

fun <T> Fragment.dialogNetworkListener(
    show: Boolean = true,
    function: (data: T) -> Unit,
    functionType: (() -> TypeToken<T>?)? = null
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }

        override fun type(): TypeToken<T>? {
            // Without functionType this gives null.
            return functionType?.invoke()
        }
    }
}

fun <T> Fragment.dialogNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}

fun <T : BaseResponse<T>> Fragment.dialogWithErrorNetworkListener(
    show: Boolean = true,
    function: (data: BaseResponse<T>) -> Unit
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        /**
         * Super is not called here, so the base handling of unsuccessful responses does not run
         * for this listener.
         */
        override fun onUnsuccessfulResult(response: Response<*>) {
            // A 401 drops the session and restarts the app, so the error body is not parsed.
            if (response.code() == 401) {
                if (unAuth()) {
                    return
                }
            }
            val gson = Gson()
            val error: ErrorResponse? = gson.fromJson(response.errorBody()?.string(), ErrorResponse::class.java)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}

fun <T> Fragment.dialogWithBadResultNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit,
    functionType: (() -> TypeToken<T>?)? = null
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun onUnsuccessfulResult(response: Response<*>) {
            super.onUnsuccessfulResult(response)
            // Null tells the caller the request failed after the base handling has run.
            function.invoke(null)
        }

        override fun onFailure(message: String) {
            super.onFailure(message)
            function.invoke(null)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }

        override fun type(): TypeToken<T>? {
            return functionType?.invoke()
        }
    }
}

fun <T> BasePullToRefreshFragment.dialogWithBadResultNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit
): DialogNetworkResponseListener<T> {
    // The cast makes this call resolve to a Fragment overload; called on this receiver it would
    // pick this same function and recurse forever.
    return (this as Fragment).dialogWithBadResultNetworkListener(show) {
        // Runs on success and on every failure, because the wrapped listener passes null for
        // failed results too, so the refresh spinner always stops.
        cancelSwipeRefreshing()
        function.invoke(it)
    }
}

fun <T> Fragment.dialogWithBadResultNetworkListener(
    show: Boolean = true,
    function: (data: T?) -> Unit
): DialogNetworkResponseListener<T> {
    return object : DialogNetworkResponseListener<T>(this.context, show) {
        override fun onResult(data: T) {
            function.invoke(data)
        }

        override fun onUnsuccessfulResult(response: Response<*>) {
            super.onUnsuccessfulResult(response)
            function.invoke(null)
        }

        override fun onFailure(message: String) {
            super.onFailure(message)
            function.invoke(null)
        }

        override fun unAuth(): Boolean {
            TokenStorage.instance?.removeAll()
            CurrentAlbumStorage.instance?.removeAll()
            Thread {
                DatabaseProvider.db.clearAllTables()
                Handler(Looper.getMainLooper()).post {
                    context?.let { Utils.restartApplication(it) }
                }
            }.start()
            return true
        }
    }
}
