/*
 * Drives the album grid's multi-select down two paths: deleting a selection after a confirmation
 * dialog, and sharing a selection through the system chooser. Each test sets up its own signed-in
 * account and album with the shared helpers, reaches the grid, and acts on it as a user would. It
 * then checks the outcome twice, on screen and against what the REST client returns for the album,
 * so a test passes only when the UI and the server state agree.
 */
package com.branedor.camera.ui.fragments

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.bus.SelectorEventAdapter
import com.branedor.camera.bytesAt
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.adapters.AlbumGridAdapter
import com.branedor.camera.ui.adapters.TypeEvent
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import com.branedor.camera.waitForFrames
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import com.branedor.common.R
import com.branedor.common.dialogs.MessageDialog
import org.greenrobot.eventbus.EventBus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiSelectTest {

    @Test
    fun selectedPhotosAreDeletedAfterTheConfirmation() {
        startStandIn()
        signIn("yve")
        val album = currentAlbum("Many", photos = 3)
        // The flag is saved before MainActivity starts, so the launch already sees it; the lookup
        // below casts to AlbumFragment and yields null if another screen is shown.
        MetaStorage.instance!!.changeAndSaveData { it.isGridFirst = true; it }
        val activity = start(MainActivity::class.java)
        // The adapter is looked up afresh on each call rather than held. Every step yields null
        // instead of throwing, so waits can poll it before the grid exists.
        val grid = { (activity.screen() as? AlbumFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? AlbumGridAdapter }
        waitFor { grid()?.itemCount == 3 }
        // Selection is set straight on the adapter: the first two of the three photos go into its
        // set, so one photo should be left.
        grid()!!.isMultiSelectorEnable = true
        grid()!!.set.addAll(grid()!!.getAllData().take(2))
        // The delete request travels over the EventBus rather than through a direct adapter call.
        EventBus.getDefault().post(SelectorEventAdapter(typeEvent = TypeEvent.DELETE))
        // The dialog's view is awaited too, since the button lookup below uses requireView.
        waitFor { activity.supportFragmentManager.fragments.any { it is MessageDialog && it.view != null } }
        activity.supportFragmentManager.fragments.filterIsInstance<MessageDialog>().single().requireView().findViewById<Button>(R.id.dialogPositiveButton).performClick()
        // Server first, then screen: 3 photos minus 2 selected leaves 1 asset on the server and 1
        // cell in the grid.
        waitFor { RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets.size == 1 }
        waitFor { grid()?.itemCount == 1 }
    }

    @Test
    fun fiveSelectedPhotosAreHandedToTheChooser() {
        startStandIn()
        signIn("una")
        val album = currentAlbum("Five", photos = 5)
        val activity = gridScreen()
        val cells = (activity.screen() as AlbumFragment).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // childCount grows only as layout passes run, so frames are awaited until all five cells
        // are bound.
        waitForFrames { cells.childCount == 5 }
        // A long press on cell 0 starts selection; plain clicks on cells 1 to 4 then add to it,
        // for five chosen.
        cells.getChildAt(0).performLongClick()
        (1 until 5).forEach { cells.getChildAt(it).performClick() }
        activity.findViewById<View>(com.branedor.camera.R.id.share).performClick()
        var chooser: Intent? = null
        // The intent is kept inside the condition because Robolectric hands out each started
        // intent once; a second read would not return it.
        waitFor { shadowOf(activity).nextStartedActivityForResult?.intent.also { chooser = it } != null }
        // The chooser wraps the real share intent in EXTRA_INTENT, and its EXTRA_STREAM list holds
        // one URI per shared photo.
        val uris = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(5, uris.size)
        val photos = RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets
        // Both sides are sets of byte lists, so order is ignored; each shared URI must read back
        // the bytes of one stored photo.
        assertEquals(photos.map { bytesAt(it.pathToAsset()!!) }.toSet(), uris.map { activity.contentResolver.openInputStream(it)!!.readBytes().toList() }.toSet())
    }
}
