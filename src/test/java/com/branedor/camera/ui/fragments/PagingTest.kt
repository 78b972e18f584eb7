/*
 * Checks that a page of a 52-photo album that failed to load is requested again, both in the grid
 * and in the full-screen viewer. Setup has a second account join the album through an invite, then
 * restores the first account's token and user before opening the grid. failingWhileOut leaves the
 * album, runs a scroll that needs the next page, dismisses the resulting message dialog, and
 * rejoins with the kept invite. Each test then nudges its view and waits for all 52 items.
 */
package com.branedor.camera.ui.fragments

import android.view.View
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.R
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.messageDialog
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.pojo.Token
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import com.branedor.camera.waitForFrames
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A page that fails while the user is out of the album is asked for again once they are back in. */
@RunWith(RobolectricTestRunner::class)
class PagingTest {
    private lateinit var album: Album
    private lateinit var invite: Token
    private lateinit var activity: MainActivity

    @Before
    fun aLongAlbumWithAGuest() {
        startStandIn()
        val owner = signIn("kim")
        val ownerToken = TokenStorage.instance!!.allData
        // 52 photos: the first page fills 50 items, so the last 2 come only with the second page.
        album = currentAlbum("Long", photos = 52)
        // The invite is kept in a field because failingWhileOut rejoins with it after each
        // deletion.
        invite = RestImp.instance.client.inviteTokenForAlbum(album.externalId).execute().body()!!.success!!
        signIn("lee")
        RestImp.instance.client.inviteAcceptForAlbum(invite).execute()
        // Restoring both token and user makes the first account the signed-in one again for the
        // grid opened next.
        TokenStorage.instance!!.saveData(ownerToken)
        UserStorage.instance!!.saveData(owner)
        activity = gridScreen()
    }

    /** Leaves the album, lets the action fail on the server's answer, and joins again. */
    private fun failingWhileOut(action: () -> Unit) {
        // The deletion runs before the action, so the page request the action causes meets a
        // server that has cut the user out.
        RestImp.instance.client.deleteAlbum(album.externalId).execute()
        action()
        // The error dialog is dismissed before rejoining.
        activity.messageDialog().requireView().findViewById<View>(com.branedor.common.R.id.dialogPositiveButton).performClick()
        RestImp.instance.client.inviteAcceptForAlbum(invite).execute()
    }

    @Test
    fun gridAsksForAFailedPageAgain() {
        val grid = activity.screen()!!.requireView().findViewById<RecyclerView>(com.branedor.common.R.id.recyclerView)
        // 50 of 52 means only the first page is loaded.
        waitFor { grid.adapter?.itemCount == 50 }
        // Position 49 is the last loaded item; scrolling there asks for the page that fails.
        failingWhileOut { grid.scrollToPosition(49) }
        // A one-pixel scroll back and forth on each frame gives the list scroll events to ask
        // again on; 52 items means the second page arrived after rejoining.
        waitForFrames { grid.scrollBy(0, -1); grid.scrollBy(0, 1); grid.adapter?.itemCount == 52 }
    }

    @Test
    fun viewerAsksForAFailedPageAgain() {
        val assets = RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets
        // Page 1, position 45 opens the viewer near the end of the first 50 photos.
        AssetsRepo.reset(ArrayList(assets)).setPagePosition(1, 45)
        activity.findNavController(R.id.fragment_container).navigate(AlbumFragmentDirections.actionAlbumFragmentToPhotosViewActivity())
        waitFor { (activity.screen() as? PhotosFragment)?.pager?.adapter?.itemCount == 50 }
        val pager = (activity.screen() as PhotosFragment).pager!!
        // Moving to 48 asks for the next page while out, and it fails; moving to 49 after
        // rejoining must bring the retry.
        failingWhileOut { pager.currentItem = 48 }
        pager.currentItem = 49
        waitFor { pager.adapter?.itemCount == 52 }
    }
}
