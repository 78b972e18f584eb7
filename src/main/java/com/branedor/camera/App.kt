package com.branedor.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.appsflyer.AppsFlyerLib
import com.branedor.camera.bus.EventConnectedInternet
import com.branedor.camera.bus.EventConnectionStateChange
import com.branedor.camera.camera.CameraProvider
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.common.utils.Utils
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.squareup.picasso.Picasso
import java.io.File
import org.greenrobot.eventbus.EventBus

/**
 * The application: opens the storages and the database, sets up the served SDKs and follows the
 * connection, posting its changes to EventBus.
 */
class App : CameraProvider() {

    companion object {
        lateinit var appContext: Context
            private set
        /** The folder of the REST client's HTTP cache. */
        var cacheFile: File? = null
        /** Whether the device has a connection, kept by initInternetListener. */
        var isOnline = false
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        cacheFile = Utils.initCacheDir(this)
        TokenStorage.initStorage(this)
        UserStorage.initStorage(this)
        CurrentAlbumStorage.initStorage(this)
        MetaStorage.initStorage(this)
        DatabaseProvider.init(this)
        FirebaseApp.initializeApp(this)
        FacebookSdk.sdkInitialize(this)
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this)
        // Picasso otherwise takes its context from its provider, which a host that starts no
        // content providers (Robolectric) never runs; the instance is set here, once per process.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (alreadySet: IllegalStateException) {
        }
        initInternetListener()
    }

    private var listening = false

    /** Reads the connection state and, the first time, starts following its changes. */
    fun initInternetListener() {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        isOnline = manager.activeNetworkInfo?.isConnected == true
        if (listening) return
        listening = true
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        manager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changeState(true)
            override fun onLost(network: Network) = changeState(manager.activeNetworkInfo?.isConnected == true)
        })
    }

    private fun changeState(connected: Boolean) {
        if (connected == isOnline) return
        isOnline = connected
        EventBus.getDefault().postSticky(EventConnectionStateChange(connected))
        if (connected) EventBus.getDefault().postSticky(EventConnectedInternet())
    }
}
