/*
 * Robolectric tests that start on the grid for user "nia", whose current album "Beach" holds two
 * photos; the @Before method sets this up. They cover the favourites filter, leaving an album, the
 * settings and exit dialogs, and push-message handling. Tests mix UI clicks with direct REST calls
 * through RestImp's client, both to set up server state and to check it. PageEvents collects album
 * page events from EventBus, and Executor runs Room queries on a worker thread.
 */
package com.branedor.camera.ui.fragments

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.R
import com.branedor.camera.bus.EventAlbumUpdated
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.fcm.BranedorFirebaseMessagingService
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.requests.AssetsIds
import com.branedor.camera.row
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.dialogs.DeleteAlbumDialog
import com.branedor.camera.ui.dialogs.ExitDialog
import com.branedor.camera.ui.dialogs.SettingsDialog
import com.branedor.camera.ui.dialogs.sf.FilterGridDialog
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import com.google.firebase.messaging.RemoteMessage
import java.security.Permission
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private lateinit var album: Album
    private lateinit var activity: MainActivity

    @Before
    fun onTheGrid() {
        startStandIn()
        signIn("nia")
        album = currentAlbum("Beach", photos = 2)
        activity = gridScreen()
    }

    /**
     * Looked up again on each call, so it follows whichever fragment is currently the screen.
     */
    private fun grid() = activity.screen()!!.requireView().findViewById<RecyclerView>(com.branedor.common.R.id.recyclerView).adapter!!

    @Test
    fun favouritesFilterReloadsTheGridWithTheFilter() {
        // Marks the first asset as a favourite through REST, not the UI, so only a reload can
        // reflect it.
        val first = RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets.first()
        RestImp.instance.client.favAssets(album.externalId, AssetsIds(arrayListOf(first.id!!))).execute()
        // Both photos must be showing first, so the later drop to one item comes from the filter.
        waitFor { grid().itemCount == 2 }
        activity.screen()!!.requireView().findViewById<View>(R.id.filter).performClick()
        val dialog = activity.screen()!!.parentFragmentManager.fragments.filterIsInstance<FilterGridDialog>().single()
        // Only the radio's checked state is set; the reload to one item and the filterText label
        // are awaited after it.
        dialog.requireView().findViewById<RadioButton>(R.id.favorites).isChecked = true
        waitFor { grid().itemCount == 1 }
        assertEquals(activity.getString(R.string.my_fav), activity.screen()!!.requireView().findViewById<TextView>(R.id.filterText).text)
    }

    @Test
    fun leavingTheAlbumRemovesItAndMakesAnotherCurrent() {
        // A second album exists only on the server until the side menu's onRefresh fetches it.
        val other = RestImp.instance.client.createAlbum(com.branedor.camera.rest.models.requests.CreateAlbum("Home")).execute().body()!!.success!!
        (activity.supportFragmentManager.findFragmentById(R.id.sideMenu_fragment) as MenuFragment).onRefresh()
        activity.findNavController(R.id.fragment_container).navigate(AlbumFragmentDirections.actionAlbumFragmentToAlbumDetailsFragment())
        waitFor { (activity.screen() as? AlbumDetailsFragment)?.adapter?.data?.isNotEmpty() == true }
        // Waits until the local database holds both albums, so that leaving "Beach" leaves another
        // album to make current.
        waitFor { Executor.db { com.branedor.camera.model.db.DatabaseProvider.client().getAllAlbumsSorted().size } == 2 }
        val details = activity.screen() as AlbumDetailsFragment
        // row finds the settings row by its visible text.
        details.recyclerView!!.row(activity.getString(R.string.leave_album)).performClick()
        waitFor { details.parentFragmentManager.fragments.any { it is DeleteAlbumDialog && it.view != null } }
        val dialog = details.parentFragmentManager.fragments.filterIsInstance<DeleteAlbumDialog>().single()
        dialog.requireView().findViewById<TextView>(R.id.delete).performClick()
        // Success means the current album switched to the other album.
        waitFor { CurrentAlbumStorage.allData?.externalId == other.externalId }
        // The server must now list only "Home" for this user.
        val left = RestImp.instance.client.getAllUserAlbums().execute().body()!!.success!!.albums.map { it.name }
        assertEquals(listOf("Home"), left)
    }

    @Test
    fun exitAndSettingsDialogsInflateAndHandOnTheirResult() {
        // Holds the id handed to the listener; 0 means nothing has been chosen yet.
        var chosen = 0
        val settings = SettingsDialog.newInstance().withListener { chosen = it }
        settings.show(activity.supportFragmentManager)
        // Unlike the exit dialog below, no wait is used here; the view is read right after show.
        settings.requireView().findViewById<View>(R.id.faq).performClick()
        assertEquals(R.id.faq, chosen)

        val exit = ExitDialog.newInstance()
        exit.show(activity.supportFragmentManager)
        waitFor { exit.view != null }
        exit.requireView().findViewById<TextView>(R.id.close).performClick()
        // The close button must finish the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushForAnotherUsersPhotoMarksTheAlbumAndACoverUpdateRefreshesTheAlbums() {
        // Registered before the push arrives and unregistered right after it, so only events from
        // that one message are recorded.
        val pages = PageEvents().also { EventBus.getDefault().register(it) }
        val service = Robolectric.buildService(BranedorFirebaseMessagingService::class.java).create().get()
        // The user id "someone" is not the signed-in user "nia", so the push counts as another
        // user's photo.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("type", "AlbumImagePosted").addData("album_id", album.externalId).addData("user_ids", "someone").build())
        EventBus.getDefault().unregister(pages)
        // single() also asserts that exactly one page event was posted.
        assertEquals(listOf(album.externalId), pages.received.single().idsList)
        assertTrue(pages.received.single().isPushNotification)
        // The sticky event is cleared first, so the wait below can only pass on an event posted
        // for the CoverUpdate message.
        EventBus.getDefault().removeStickyEvent(EventAlbumUpdated::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app").addData("type", "CoverUpdate").build())
        waitFor { EventBus.getDefault().getStickyEvent(EventAlbumUpdated::class.java) != null }
    }
}

/** Records the album page events posted. */
class PageEvents {
    /**
     * Events are appended in the order they are posted; EventBus's default thread mode calls
     * onPage on the posting thread.
     */
    val received = mutableListOf<com.branedor.camera.bus.EventUpdateAlbumPage>()

    @org.greenrobot.eventbus.Subscribe
    fun onPage(event: com.branedor.camera.bus.EventUpdateAlbumPage) {
        received += event
    }
}

/** Room refuses the main thread. */
object Executor {
    /**
     * get() blocks the caller until work finishes, and any failure is rethrown wrapped in
     * ExecutionException.
     */
    fun <T> db(work: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(work).get()
}
