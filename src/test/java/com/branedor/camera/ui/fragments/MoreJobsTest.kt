/*
 * Robolectric tests on the grid for user "pat", who owns "Garden" and the current album "Beach"
 * with one photo: sharing an invite link, the connection banner, and logout. They call fragment
 * methods directly. Results are checked through Robolectric's shadow of the activity, sticky
 * EventBus events and local storage.
 */
package com.branedor.camera.ui.fragments

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.branedor.camera.R
import com.branedor.camera.bus.EventConnectionStateChange
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.rest.models.requests.CreateAlbum
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import java.security.Permission
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreJobsTest {
    private lateinit var user: User
    private lateinit var album: Album
    private lateinit var activity: MainActivity

    @Before
    fun onTheGrid() {
        startStandIn()
        user = signIn("pat")
        RestImp.instance.client.createAlbum(CreateAlbum("Garden")).execute()
        album = currentAlbum("Beach", photos = 1)
        activity = gridScreen()
    }

    @Test
    fun inviteSharesALinkWithTheAlbumAndItsToken() {
        (activity.screen() as AlbumFragment).invite(album)
        // Reads EXTRA_TEXT from the intent wrapped in the next started activity and stores it in
        // link; an empty text keeps the wait going.
        waitFor { shadowOf(activity).nextStartedActivity?.let { next -> (next.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT) ?: "").also { link = it }.isNotEmpty() } == true }
        // Accepts the album id in either its URL-encoded or its plain form.
        assertTrue(link, link.contains("a%3D${album.externalId}") || link.contains("a=${album.externalId}"))
        assertTrue(link, link.contains("t%3D") || link.contains("t="))
    }

    /**
     * Filled in by the wait in the invite test.
     */
    private var link = ""

    @Test
    fun offlineShowsTheBannerAndOnlineTellsSo() {
        EventBus.getDefault().postSticky(EventConnectionStateChange(false))
        val text = activity.window.decorView.findViewById<TextView>(R.id.message)
        // Read with no wait, so posting the sticky event must update the banner at once.
        assertEquals(activity.getString(R.string.offline), text.text)
        EventBus.getDefault().postSticky(EventConnectionStateChange(true))
        assertEquals(activity.getString(R.string.online), text.text)
        // Offline again before the banner hides
        EventBus.getDefault().postSticky(EventConnectionStateChange(false))
        assertEquals(activity.getString(R.string.offline), text.text)
    }

    @Test
    fun logoutClearsTheSessionAndRestarts() {
        activity.findNavController(R.id.fragment_container).navigate(AlbumFragmentDirections.actionAlbumFragmentToUserFragment(user))
        waitFor { activity.screen() is UserFragment && activity.screen()!!.view != null }
        // Kept so the previous security manager is restored whatever happens.
        val previous = System.getSecurityManager()
        var exited = false
        System.setSecurityManager(object : SecurityManager() {
            // All other permission checks pass, so only exits are intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exited = true
                // Throwing stops System.exit from ending the test process.
                throw SecurityException("the app restarts here")
            }
        })
        try {
            (activity.screen() as UserFragment).logoutUser()
            // If logout calls exit on this thread, the thrown exception ends the wait early and is
            // caught below.
            waitFor { exited }
        } catch (restart: SecurityException) {
        } finally {
            // Restored in finally, so later tests run without the intercepting manager.
            System.setSecurityManager(previous)
        }
        // After logout there is no session and no current album.
        assertFalse(TokenStorage.isLoggedIn())
        assertEquals(null, CurrentAlbumStorage.allData)
    }
}
