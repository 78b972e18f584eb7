/*
 * Two Context helpers. isOnline reports whether the active network uses Wi-Fi, cellular or
 * Ethernet: on API 23 and later it checks the transports of the active network's capabilities, and
 * below that it checks the type of the active network info. fetchThemeColor resolves a color
 * attribute from the theme into a color int.
 */
package com.branedor.common.extensions

import android.content.Context
import android.content.res.TypedArray
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.TypedValue
import androidx.annotation.AttrRes

fun Context.isOnline(): Boolean {
    val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
            // If the active network or its capabilities are null, no value is returned inside the
            // block, so the call ends at the final false.
            connectivityManager.activeNetwork?.let { network ->
                connectivityManager.getNetworkCapabilities(network)?.let { networkCapabilities ->
                    return when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        else -> false
                    }
                }
            }
        }
        else -> {
            // A null active network info also falls through to the final false.
            connectivityManager.activeNetworkInfo?.run {
                return when (type) {
                    ConnectivityManager.TYPE_WIFI -> true
                    ConnectivityManager.TYPE_MOBILE -> true
                    ConnectivityManager.TYPE_ETHERNET -> true
                    else -> false
                }
            }
        }
    }
    return false
}

fun Context.fetchThemeColor(@AttrRes color : Int) : Int {
    val typedValue = TypedValue()
    val array: TypedArray = obtainStyledAttributes(typedValue.data, intArrayOf(color))
    // Index 0 is the only attribute requested. If the attribute cannot be resolved to a color, the
    // default 0 is returned.
    val resolvedColor = array.getColor(0, 0)
    // The color is read before the array is recycled, because a recycled TypedArray must not be
    // used again.
    array.recycle()
    return resolvedColor
}
