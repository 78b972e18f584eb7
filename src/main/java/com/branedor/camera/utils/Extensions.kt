/*
 * Permission helpers in which the single-permission and Fragment overloads all reach the
 * FragmentActivity version. That version calls the callback at once with the whole list when every
 * permission is already granted. Otherwise it asks through RxPermissions and handles each
 * permission's result on its own.
 */
package com.branedor.camera.utils

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.branedor.camera.R
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.utils.Utils
import com.tbruyelle.rxpermissions2.RxPermissions

fun AppCompatActivity.checkPermissions(permission: String, function: (List<String>) -> Unit) {
    checkPermissions(arrayListOf(permission), function)
}

fun FragmentActivity.checkPermissions(permissions: List<String>, function: (List<String>) -> Unit) {
    // Already granted: one call with the full list, e.g. camera and microphone together.
    if (Utils.isPermissionsGranted(this, permissions))
        function.invoke(permissions)
    else {
        val rxPermissions = RxPermissions(this)
        // requestEach emits once per permission, so two granted permissions give two callback
        // calls, each with a one-name list.
        rxPermissions.requestEach(*permissions.toTypedArray()).subscribe({ permission ->
            if (permission.granted) {
                function.invoke(arrayListOf(permission.name))
            } else if (permission.shouldShowRequestPermissionRationale) {
                // Denied, but a rationale may still be shown: only an explanatory dialog appears,
                // and the callback is not called.
                showMessageDialog(getString(R.string.branedor_error), getString(R.string.permission_is_required))
            } else {
                // Denied without a rationale (treated as permanent): the dialog's positive action
                // opens this app's system settings page.
                showMessageDialog(getString(R.string.branedor_error), getString(R.string.to_use_branedor), getString(R.string.settings), getString(R.string.dismiss), true, positiveAction =  {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivity(intent)
                })
            }
        }) {
            // Stream errors are only printed and the callback is not invoked.
            it.printStackTrace()
        }
    }
}

fun Fragment.checkPermissions(permissions: List<String>, function: (List<String>) -> Unit) {
    // A detached fragment has no activity, so nothing is requested and the callback never runs.
    activity?.checkPermissions(permissions, function)
}

fun Fragment.checkPermissions(permission: String, function: (List<String>) -> Unit) {
    checkPermissions(arrayListOf(permission), function)
}
