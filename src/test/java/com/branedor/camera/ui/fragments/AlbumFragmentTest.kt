/*
 * A single long Robolectric test of the album grid. It builds an album of three photos plus one
 * asset posted and uploaded through REST, then opens the viewer from the first cell. Next it
 * restarts the grid while holding the lock of the object startStandIn returned, to see the cached
 * page. Finally it filters to videos and clears the filter. The grid extension returns null until
 * the screen is an AlbumFragment with a view, so every wait tolerates screen changes.
 */
package com.branedor.camera.ui.fragments

import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.requests.PostAsset
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.dialogs.sf.FilterGridDialog
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import com.branedor.camera.waitForFrames
import com.branedor.common.R
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlbumFragmentTest {

    /**
     * Null while the current screen is not an AlbumFragment or its view is not created yet.
     */
    private fun MainActivity.grid() = (screen() as? AlbumFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun gridShowsThePhotosAndTheVideoAndFirstTheCachedPage() {
        val server = startStandIn()
        signIn("grace")
        val album = currentAlbum("Trip", photos = 3)
        // Posts a fourth asset with imageType 1; the viewer check below expects one of the four
        // assets to be a video.
        val video = RestImp.instance.client.postAsset(PostAsset(album.externalId, takenAt = null, imageType = 1)).blockingFirst().success!!
        // Uploads a single byte to the URL returned by the asset post.
        RestImp.instance.client.postToAmazon(video.uploadUrl, byteArrayOf(9).toRequestBody()).blockingFirst()
        val activity = gridScreen()
        waitFor { activity.grid()?.adapter?.itemCount == 4 }

        // The viewer opened from the grid swipes through to the video
        val cells = activity.grid()!!
        // childCount counts laid-out cells, which needs frames to run, unlike the adapter count
        // above.
        waitForFrames { cells.childCount == 4 }
        cells.getChildAt(0).performClick()
        waitFor { (activity.screen() as? PhotosFragment)?.pager?.adapter?.itemCount == 4 }
        val photos = activity.screen() as PhotosFragment
        // Moves the pager to each page in turn; any() stops at the first asset whose isVid is
        // true.
        assertTrue((0 until 4).any { photos.pager!!.currentItem = it; photos.asset!!.isVid() })

        // A restart shows the cached first page while the server does not answer
        val again = synchronized(server) { gridScreen().also { waitFor { it.grid()?.adapter?.itemCount == 4 } } }

        // Only videos, then the filter bar's close icon brings all back
        val clean = again.screen()!!.requireView().findViewById<View>(com.branedor.camera.R.id.cleanFilter)
        // The clear icon is already shown after the restart, before a filter is chosen in this
        // test.
        assertTrue(clean.isShown)
        again.screen()!!.requireView().findViewById<View>(com.branedor.camera.R.id.filter).performClick()
        val filter = again.screen()!!.parentFragmentManager.fragments.filterIsInstance<FilterGridDialog>().single()
        filter.requireView().findViewById<RadioButton>(com.branedor.camera.R.id.video).performClick()
        // Only the video remains under the video filter.
        waitFor { again.grid()?.adapter?.itemCount == 1 }
        assertTrue(clean.isShown)
        clean.performClick()
        // Clearing brings back all four assets.
        waitFor { again.grid()?.adapter?.itemCount == 4 }
    }
}
