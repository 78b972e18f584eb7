/*
 * Drives the REST client against the test server, which startStandIn resets before each test. One
 * test signs in, creates an album and lists it back through the asynchronous enqueue path. The
 * other sends an unknown token to reach the listener's unAuth hook, then signs in, asks for a
 * missing album and expects the error dialog to show the server's title and message.
 */
package com.branedor.camera.rest

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.rest.models.requests.AuthRequest
import com.branedor.camera.rest.models.requests.CreateAlbum
import com.branedor.camera.startStandIn
import com.branedor.camera.waitFor
import com.branedor.common.R
import com.branedor.common.dialogs.MessageDialog
import com.branedor.common.rest.BaseResponse
import com.branedor.common.rest.DialogNetworkResponseListener
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestImpTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = startStandIn()
    }

    @Test
    fun loginCreateAndListRoundTripThroughTheStandIn() {
        // The assertion expects the user name to be the part of the address before the @.
        val login = RestImp.instance.client.loginGoogle(AuthRequest.GoogleLogin("alice@example.org")).execute().body()!!.success!!
        assertEquals("alice", login.user!!.name)
        // The calls that follow are made with this saved token.
        TokenStorage.instance!!.saveData(login.token)

        val created = RestImp.instance.client.createAlbum(CreateAlbum("Holidays")).execute().body()!!.success!!
        assertTrue(created.isAdmin())

        var albums: List<Album>? = null
        // The result comes back through a callback, so the test waits below until albums is set.
        RestImp.instance.enqueue(RestImp.instance.client.getAllUserAlbums(), object : DialogNetworkResponseListener<BaseResponse<com.branedor.camera.rest.models.responses.AlbumsResponse>>(null, false) {
            override fun onResult(data: BaseResponse<com.branedor.camera.rest.models.responses.AlbumsResponse>) {
                albums = data.success!!.albums
            }
        })
        waitFor { albums != null }
        // Exactly the one album created above, because the server is reset for each test.
        assertEquals(listOf(created.externalId), albums!!.map { it.externalId })
        assertEquals("Holidays", albums!!.single().name)
    }

    @Test
    fun unauthorisedReachesUnAuthAndAServerErrorShowsItsMessage() {
        TokenStorage.instance!!.saveData("unknown")
        var unAuthorised = false
        RestImp.instance.enqueue(RestImp.instance.client.me(), object : DialogNetworkResponseListener<BaseResponse<com.branedor.camera.rest.models.pojo.User>>(null, false) {
            override fun onResult(data: BaseResponse<com.branedor.camera.rest.models.pojo.User>) {}
            // Overridden only to record that the unauthorised path was taken.
            override fun unAuth(): Boolean {
                unAuthorised = true
                return true
            }
        })
        waitFor { unAuthorised }

        val token = RestImp.instance.client.loginGoogle(AuthRequest.GoogleLogin("bob")).execute().body()!!.success!!.token
        TokenStorage.instance!!.saveData(token)
        // A plain AppCompatActivity is enough, because enqueue, getClient and
        // dialogNetworkListener are called on it as extension functions.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.enqueue(activity.getClient().getAlbum("missing"), activity.dialogNetworkListener<BaseResponse<Album>> {})
        // The dialog fragment is added asynchronously, so the test waits until its view exists
        // before reading it.
        waitFor { activity.supportFragmentManager.fragments.any { it is MessageDialog && it.view != null } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<MessageDialog>().single().requireView()
        assertEquals("Server error", dialog.findViewById<TextView>(R.id.dialogTitleTextView).text)
        assertEquals("No such album", dialog.findViewById<TextView>(R.id.dialogMessageTextView).text)
    }
}
