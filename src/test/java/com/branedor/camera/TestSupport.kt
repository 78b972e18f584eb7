package com.branedor.camera

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.bus.EventConnectionStateChange
import com.branedor.camera.managers.PendingAssetsManager
import com.branedor.camera.managers.PostManager
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.rest.models.requests.AuthRequest
import com.branedor.camera.rest.models.requests.CreateAlbum
import com.branedor.camera.rest.models.requests.PostAsset
import com.branedor.camera.ui.fragments.AlbumFragment
import com.branedor.camera.ui.main.MainActivity
import com.branedor.common.dialogs.MessageDialog
import com.branedor.stubs.StandInServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

private val started = mutableListOf<ActivityController<*>>()

/**
 * Starts the server stand-in and points the app at it. The process-wide state that an earlier
 * test left (activities, storages, sticky events, the upload queue, the file provider's roots) is
 * cleared first.
 */
fun startStandIn(): StandInServer {
    started.forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
    PostManager.getInstance().register()
    EventBus.getDefault().post(EventConnectionStateChange(false))
    PostManager.getInstance().unregister()
    PendingAssetsManager.instance.stop()
    EventBus.getDefault().removeAllStickyEvents()
    listOf(TokenStorage.instance, UserStorage.instance, CurrentAlbumStorage.instance, MetaStorage.instance).forEach { it?.removeAll() }
    UserStorage.isIncognito = false
    // Robolectric roots the external storage apart from its public folders; a device has one root
    ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    return StandInServer().start().also { System.setProperty("branedor.server", it.url()) }
}

/** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
fun waitFor(condition: () -> Boolean) {
    for (i in 0..3000) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Signs a user in on the stand-in and stores the session as SplashActivity does. */
fun signIn(name: String): User {
    val login = RestImp.instance.client.loginGoogle(AuthRequest.GoogleLogin(name)).execute().body()!!.success!!
    TokenStorage.instance!!.saveData(login.token)
    UserStorage.instance!!.saveData(login.user)
    return login.user!!
}

/** Creates an album on the stand-in, with distinct photos already uploaded, and makes it current. */
fun currentAlbum(name: String, photos: Int = 0): Album {
    val album = RestImp.instance.client.createAlbum(CreateAlbum(name)).execute().body()!!.success!!
    repeat(photos) {
        val upload = RestImp.instance.client.postAsset(PostAsset(album.externalId, takenAt = null, imageType = 0)).blockingFirst().success!!
        RestImp.instance.client.postToAmazon(upload.uploadUrl, byteArrayOf(1, 2, 3, it.toByte()).toRequestBody()).blockingFirst()
    }
    CurrentAlbumStorage.instance!!.saveData(album)
    return album
}

/** Starts an activity the way the app does, and its lifecycle with it. */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).also { started += it }.setup().get()

/** Sends a started activity to the background and brings it back, as switching apps does. */
fun Activity.stopAndStart() {
    started.single { it.get() === this }.pause().stop().restart().resume()
}

/** The message dialog an activity shows, once it is up. */
fun FragmentActivity.messageDialog(): MessageDialog {
    waitFor { supportFragmentManager.fragments.any { it is MessageDialog && it.view != null } }
    return supportFragmentManager.fragments.filterIsInstance<MessageDialog>().single()
}

/** MainActivity opened on the album grid, rather than on the camera that opens first by default. */
fun gridScreen(): MainActivity {
    MetaStorage.instance!!.changeAndSaveData { it.isGridFirst = true; it }
    return start(MainActivity::class.java).also { activity -> waitFor { activity.screen() is AlbumFragment } }
}

/** The screen shown in MainActivity's navigation host. */
fun MainActivity.screen(): Fragment? =
    supportFragmentManager.findFragmentById(R.id.fragment_container)?.childFragmentManager?.primaryNavigationFragment

/** The texts that a view and the views inside it show. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** As waitFor, with the main looper's clock running too, for layouts and animations. */
fun waitForFrames(condition: () -> Boolean) = waitFor { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); condition() }

/** The row of a list that shows the text, once the list has laid it out. */
fun RecyclerView.row(text: String): View {
    var row: View? = null
    waitForFrames {
        row = (0 until childCount).map(::getChildAt).firstOrNull { text in it.texts() }
        if (row == null) scrollBy(0, height / 2)
        row != null
    }
    return row!!
}

/** The bytes that an address answers with, such as a photo's on the stand-in. */
fun bytesAt(url: String): List<Byte> = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes().toList()
