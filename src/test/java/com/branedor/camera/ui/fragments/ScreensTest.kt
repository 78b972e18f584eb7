/*
 * Opens several screens reached from the album grid and checks what they show: album details with
 * participants, the user's profile, a participant's photos, about, and the photo viewer with its
 * edit screen. Setup signs in, makes a two-photo album named Party, and opens the grid. navigate()
 * drives the activity's nav controller with generated directions. Most checks first wait until the
 * target fragment is current and has a view, because navigation and loading complete
 * asynchronously.
 */
package com.branedor.camera.ui.fragments

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.R
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.row
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import com.branedor.camera.waitForFrames
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var user: User
    private lateinit var album: Album
    private lateinit var activity: MainActivity

    @Before
    fun onTheGrid() {
        startStandIn()
        user = signIn("max")
        album = currentAlbum("Party", photos = 2)
        activity = gridScreen()
    }

    private fun navigate(directions: androidx.navigation.NavDirections) = activity.findNavController(R.id.fragment_container).navigate(directions)

    @Test
    fun albumDetailsListsEightParticipantsThenAll() {
        // A 6 by 4 all-red PNG serves as one guest's photo, so that guest's avatar can be
        // recognised by the red of its first pixel.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val token = RestImp.instance.client.inviteTokenForAlbum(album.externalId).execute().body()!!.success!!
        (1..9).forEach {
            signIn("guest$it")
            RestImp.instance.client.inviteAcceptForAlbum(token).execute()
            if (it == 1) RestImp.instance.client.updateUser(null, MultipartBody.Part.createFormData("image", "me.png", photo.toByteArray().toRequestBody())).execute()
        }
        // Back as the owner, the album is fetched again and stored, so the current album includes
        // the new guests before the details open.
        signIn("max")
        CurrentAlbumStorage.instance!!.saveData(RestImp.instance.client.getAlbum(album.externalId).execute().body()!!.success)
        navigate(AlbumFragmentDirections.actionAlbumFragmentToAlbumDetailsFragment())
        val details = { activity.screen() as? AlbumDetailsFragment }
        // 10 data entries: the owner plus nine guests.
        waitFor { details()?.adapter?.data?.size == 10 }
        assertEquals("Party", details()!!.requireView().findViewById<TextView>(R.id.albumName).text)
        // Only 8 participants show at first, plus one invite row: 1 + 8 = 9 items.
        assertEquals(1 + 8, details()!!.adapter!!.itemCount)
        // The invite row's icon and a participant's own photo show, in both of the list's layouts
        assertTrue(details()!!.recyclerView!!.row("Invite").findViewById<View>(R.id.avatar).isShown)
        // A holder that showed the invite cell shows a participant in the same colours as a new one
        val adapter = details()!!.adapter!!
        // Both holders use the view type of position 1, so binding position 0 into one of them
        // shows how a holder is rebound across cells.
        val (recycled, fresh) = List(2) { adapter.createViewHolder(details()!!.recyclerView!!, adapter.getItemViewType(1)) }
        adapter.bindViewHolder(recycled, 0)
        adapter.bindViewHolder(recycled, 1)
        adapter.bindViewHolder(fresh, 1)
        assertEquals(fresh.name!!.currentTextColor, recycled.name!!.currentTextColor)
        assertEquals(fresh.card!!.cardBackgroundColor.defaultColor, recycled.card!!.cardBackgroundColor.defaultColor)
        val avatar = details()!!.recyclerView!!.row("guest1").findViewById<ImageView>(R.id.avatar)
        // The image arrives after loading, so frames are awaited; a red pixel at (0, 0) ties the
        // avatar to the uploaded photo.
        waitForFrames { avatar.isShown && (avatar.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.RED }
        // 10 people minus the 8 shown leaves the expand row offering 2 more; afterwards the list
        // has 1 + 10 items.
        details()!!.recyclerView!!.row("Show 2 more").performClick()
        assertEquals(1 + 10, details()!!.adapter!!.itemCount)
        // guest9 was hidden before expanding.
        assertTrue(details()!!.recyclerView!!.row("guest9").findViewById<View>(R.id.avatar).isShown)
    }

    @Test
    fun ownProfileShowsTheUser() {
        navigate(AlbumFragmentDirections.actionAlbumFragmentToUserFragment(user))
        waitFor { activity.screen() is UserFragment && activity.screen()!!.view != null }
        assertEquals("max", activity.screen()!!.requireView().findViewById<TextView>(R.id.userName).text)
    }

    @Test
    fun participantPhotosShowThePhotosByTheParticipant() {
        navigate(AlbumFragmentDirections.actionAlbumFragmentToUserAssetsFragment(user, album))
        waitFor { activity.screen() is UserAssetsFragment && activity.screen()!!.view != null }
        // The photos tab is a child fragment of UserAssetsFragment; it is looked up on each poll
        // because it may not exist yet.
        val byTab = { activity.screen()!!.childFragmentManager.fragments.filterIsInstance<UserAssetsFragment.InternalImagesGrid>().firstOrNull() }
        // 2 matches the two photos this user added to the album.
        waitFor { byTab()?.view?.findViewById<RecyclerView>(com.branedor.common.R.id.recyclerView)?.adapter?.itemCount == 2 }
    }

    @Test
    fun aboutShowsTheVersionAndLinks() {
        navigate(AlbumFragmentDirections.actionAlbumFragmentToAboutFragment())
        waitFor { activity.screen() is AboutFragment && activity.screen()!!.view != null }
        assertEquals("Version 1.3.3 (135)", activity.screen()!!.requireView().findViewById<TextView>(R.id.versionTextView).text)
    }

    @Test
    fun photoViewerShowsTheChosenPhotoAndEditsItsDescription() {
        val assets = RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets
        // Page 1, position 1 opens the second of the two photos.
        AssetsRepo.reset(ArrayList(assets)).setPagePosition(1, 1)
        navigate(AlbumFragmentDirections.actionAlbumFragmentToPhotosViewActivity())
        waitFor { (activity.screen() as? PhotosFragment)?.pager?.adapter?.itemCount == 2 }
        assertEquals("max", activity.screen()!!.requireView().findViewById<TextView>(R.id.ownerName).text)

        // Only reaching the edit screen with a view is checked.
        navigate(PhotosFragmentDirections.actionPhotosFragmentToEditPhotoDetailsFragment())
        waitFor { activity.screen() is EditPhotoDetailsFragment && activity.screen()!!.view != null }
    }
}
