/*
 * Checks that sorting the grid by the time photos were taken reorders it, and that clearing the
 * sort brings back the order of posting. The test posts two assets whose taken times run against
 * their posting order. It opens MainActivity on the grid and compares the adapter's ids with the
 * expected order after each step. The sort dialog and the clear icon are driven by clicks on their
 * views.
 */
package com.branedor.camera.ui.fragments

import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.R
import com.branedor.camera.currentAlbum
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.requests.PostAsset
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.adapters.AlbumGridAdapter
import com.branedor.camera.ui.dialogs.sf.SortByGridDialog
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SortTest {

    @Test
    fun sortByTimeTakenReloadsTheGridInThatOrder() {
        startStandIn()
        signIn("abe")
        val album = currentAlbum("Sorted")
        // Posted first but taken last, then posted last but taken first
        val ids = listOf("2021-05-01 10:00:00.000 +0000", "2019-05-01 10:00:00.000 +0000").map { taken ->
            val upload = RestImp.instance.client.postAsset(PostAsset(album.externalId, takenAt = taken, imageType = 0)).blockingFirst().success!!
            RestImp.instance.client.postToAmazon(upload.uploadUrl, byteArrayOf(1).toRequestBody()).blockingFirst()
            upload.list.single().id!!
        }
        MetaStorage.instance!!.changeAndSaveData { it.isGridFirst = true; it }
        val activity = start(MainActivity::class.java)
        val grid = { (activity.screen() as? AlbumFragment)?.view?.findViewById<RecyclerView>(com.branedor.common.R.id.recyclerView)?.adapter as? AlbumGridAdapter }
        // Before sorting, the second posted asset leads, so the expected order is ids reversed.
        waitFor { grid()?.getAllData()?.map { it.id() } == ids.reversed() }
        activity.screen()!!.requireView().findViewById<View>(R.id.sort).performClick()
        // The dialog is looked up with no wait after the click, so it must already be attached by
        // then.
        val dialog = activity.screen()!!.parentFragmentManager.fragments.filterIsInstance<SortByGridDialog>().single()
        dialog.requireView().findViewById<RadioButton>(R.id.taken).performClick()
        // Sorted by taken time, the 2021 photo leads: the posting order itself.
        waitFor { grid()?.getAllData()?.map { it.id() } == ids }
        // The sort bar's close icon goes back to the order posted
        activity.screen()!!.requireView().findViewById<View>(R.id.cleanSort).apply { assertTrue(isShown) }.performClick()
        waitFor { grid()?.getAllData()?.map { it.id() } == ids.reversed() }
    }
}
