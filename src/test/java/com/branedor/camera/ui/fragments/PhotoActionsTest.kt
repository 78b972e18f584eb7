/*
 * Exercises the actions offered for one photo in the full-screen viewer: favourite, set as cover,
 * copy to other albums, and download. Setup signs in, makes a one-photo album, grants storage
 * write permission and opens the grid. It then loads the album's assets into AssetsRepo at page 1,
 * position 0, and navigates to PhotosFragment, waiting until it holds an asset. Tests call
 * onOptionsItemSelected or PhotosMenuListener.onResult directly with menu ids instead of opening
 * menus. They then check the server through assets(), or check what Robolectric recorded.
 */
package com.branedor.camera.ui.fragments

import android.Manifest
import android.app.Application
import android.os.Environment
import androidx.navigation.findNavController
import androidx.test.core.app.ApplicationProvider
import com.branedor.camera.R
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.ui.main.ReceiverActivity
import com.branedor.camera.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoActionsTest {
    private lateinit var album: Album
    private lateinit var activity: MainActivity
    private lateinit var photos: PhotosFragment

    @Before
    fun inTheViewer() {
        startStandIn()
        signIn("xan")
        album = currentAlbum("Actions", photos = 1)
        // The permission is granted before any screen opens, since the download test writes to the
        // public Downloads folder.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity = gridScreen()
        // The repo is filled before navigating, so the viewer has the one photo to show at
        // position 0.
        AssetsRepo.reset(ArrayList(assets())).setPagePosition(1, 0)
        activity.findNavController(R.id.fragment_container).navigate(AlbumFragmentDirections.actionAlbumFragmentToPhotosViewActivity())
        // The wait is on asset, not just on the fragment, because every test acts on the photo the
        // fragment holds.
        waitFor { (activity.screen() as? PhotosFragment)?.asset != null }
        photos = activity.screen() as PhotosFragment
    }

    /**
     * Fetches the album from the server on each call, so waits built on it see changes the app has
     * made.
     */
    private fun assets() = RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets

    @Test
    fun favouriteIsSentForThePhoto() {
        photos.onOptionsItemSelected(RoboMenuItem(R.id.fav))
        // single() also checks the album still holds exactly one photo.
        waitFor { assets().single().isFav() }
    }

    @Test
    fun setAsCoverMakesThePhotoTheAlbumsCover() {
        PhotosMenuListener(photos).onResult(R.id.setCover)
        // The toast marks the request as finished; the cover is compared only after it.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.cover_update) }
        assertEquals(assets().single().image, RestImp.instance.client.getAlbum(album.externalId).execute().body()!!.success!!.image)
    }

    @Test
    fun copyOpensTheAlbumChoiceForThePhoto() {
        PhotosMenuListener(photos).onResult(R.id.copy)
        // Read with no wait, so the copy action must start ReceiverActivity synchronously, with
        // INTERNAL_COPY set to true.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ReceiverActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("INTERNAL_COPY", false))
    }

    @Test
    fun downloadSavesThePhotoToDownloads() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Files are counted first, a missing folder counting as 0, so the check is for exactly one
        // new file.
        val before = downloads.listFiles()?.size ?: 0
        PhotosMenuListener(photos).onResult(R.id.download)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.download_complete) }
        assertEquals(before + 1, downloads.listFiles()!!.size)
    }
}
