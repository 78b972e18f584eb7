/*
 * Tests ReceiverActivity, which takes shared images or an in-app copy request and sends them to
 * albums the user picks. Each test starts from a signed-in account with storage write permission
 * and an empty FirebaseEvents log, which the Config shadow fills as analytics events are logged.
 * chooseAndSend taps album rows, checks the toolbar title and done item, and fires done. Results
 * are checked against the server through assets() and against the logged events.
 */
package com.branedor.camera.ui.main

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.branedor.camera.FirebaseEvents
import com.branedor.camera.R
import com.branedor.camera.bytesAt
import com.branedor.camera.currentAlbum
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.requests.PostAsset
import com.branedor.camera.row
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.dialogs.CreateAlbumDialog
import com.branedor.camera.ui.dialogs.ShareUploadDialog
import com.branedor.camera.waitFor
import com.branedor.camera.waitForFrames
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.io.Serializable
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * FirebaseEvents shadows the analytics class; instrumentedPackages lets Robolectric apply that
 * shadow inside the analytics package, so logged events land in FirebaseEvents.logged.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FirebaseEvents::class], instrumentedPackages = ["com.google.firebase.analytics"])
class ReceiverActivityTest {

    @Before
    fun signedIn() {
        startStandIn()
        signIn("oz")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Cleared before each test, so event counts see only this test's events.
        FirebaseEvents.logged.clear()
    }

    private fun assets(albumId: String) = RestImp.instance.client.albumGrid(albumId, userId = null).execute().body()!!.success!!.assets

    private fun ReceiverActivity.toolbar() = findViewById<Toolbar>(R.id.actReceiverToolbar)

    private fun ReceiverActivity.done() = toolbar().menu.findItem(R.id.menuActionDone)

    /** Taps the rows of the albums, checks that they alone are chosen, and taps done. */
    private fun ReceiverActivity.chooseAndSend(vararg names: String) {
        // Done stays hidden until an album is chosen.
        assertFalse(done().isVisible)
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        names.forEach { list.row(it).performClick() }
        // The title counts the choices: two names give "2 Albums selected".
        assertEquals("${names.size} Albums selected", toolbar().title)
        assertTrue(done().isVisible)
        // performIdentifierAction fires the done item as a tap would, without opening the toolbar
        // menu.
        toolbar().menu.performIdentifierAction(R.id.menuActionDone, 0)
    }

    @Test
    fun threeSharedImagesReachEachChosenAlbumOffTheMainThread() {
        val chosen = listOf(currentAlbum("Shared"), currentAlbum("Other"))
        val untouched = currentAlbum("Untouched")
        // Files of 2, 3 and 4 bytes, each filled with its own index, give every image distinct
        // content.
        val images = (1..3).map { i -> File.createTempFile("shared", ".jpg").apply { writeBytes(ByteArray(i + 1) { i.toByte() }) } }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").apply {
            // The first URI creates the ClipData and the other two are added as items, three in
            // all.
            clipData = ClipData.newRawUri("", Uri.fromFile(images[0])).apply { images.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        }
        val activity = start(ReceiverActivity::class.java, intent)
        activity.chooseAndSend("Shared", "Other")
        // getAllData groups the albums; flattening and sorting must give all three names, the
        // untouched one included.
        assertEquals(listOf("Other", "Shared", "Untouched"), activity.albumsAdapter!!.getAllData().values.flatten().map { it.name }.sorted())
        // Pending transactions are run so the upload dialog is attached before the check.
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(activity.supportFragmentManager.fragments.any { it is ShareUploadDialog })

        // The uploads go on while the main thread does nothing
        for (i in 0..1000) if (chosen.all { assets(it.externalId).size == 3 }) break else Thread.sleep(10)
        chosen.forEach { album ->
            assertEquals(images.map { it.readBytes().toList() }.toSet(), assets(album.externalId).map { bytesAt(it.pathToAsset()!!) }.toSet())
        }
        assertEquals(0, assets(untouched.externalId).size)
        // Two "go" events are expected, one per chosen album.
        waitFor { FirebaseEvents.logged.count { it.first == "share_into" && it.second.getString("Two_step_action") == "go" } == 2 }
        // The events' album_id values must be exactly the two chosen albums.
        assertEquals(chosen.map { it.externalId }.toSet(), FirebaseEvents.logged.filter { it.first == "share_into" }.map { it.second.getString("album_id") }.toSet())
    }

    @Test
    fun shareEventsCarryWhenEachAlbumWasCreated() {
        val dated = currentAlbum("Dated")
        val plain = currentAlbum("Plain")
        // A photo a second later leaves "Dated" updated after it was created
        Thread.sleep(1100)
        val upload = RestImp.instance.client.postAsset(PostAsset(dated.externalId, takenAt = null, imageType = 0)).blockingFirst().success!!
        RestImp.instance.client.postToAmazon(upload.uploadUrl, byteArrayOf(5).toRequestBody()).blockingFirst()
        val image = File.createTempFile("shared", ".jpg").apply { writeBytes(byteArrayOf(4, 2)) }
        val intent = Intent(Intent.ACTION_SEND).setType("image/*").apply { clipData = ClipData.newRawUri("", Uri.fromFile(image)) }
        start(ReceiverActivity::class.java, intent).chooseAndSend("Dated", "Plain")
        waitFor { FirebaseEvents.logged.count { it.first == "share_into" && it.second.getString("Two_step_action") == "go" } == 2 }
        listOf(dated, plain).forEach { album ->
            val event = FirebaseEvents.logged.first { it.first == "share_into" && it.second.getString("album_id") == album.externalId }
            // album_created holds createdAt in whole seconds: 12345678 ms gives "12345".
            assertEquals((album.createdAt!!.time / 1000).toString(), event.second.getString("album_created"))
        }
    }

    @Test
    fun aPhotoIsCopiedToExactlyTheChosenAlbums() {
        val source = currentAlbum("Source", photos = 1)
        val chosen = listOf(currentAlbum("First"), currentAlbum("Second"))
        val other = currentAlbum("Third")
        // INTERNAL_DATA carries a pair of the source album id and the photo id, cast to
        // Serializable for putExtra.
        val intent = Intent(ApplicationProvider.getApplicationContext(), ReceiverActivity::class.java)
            .putExtra(ReceiverActivity.INTERNAL_COPY, true)
            .putExtra(ReceiverActivity.INTERNAL_DATA, (source.externalId to assets(source.externalId).single().id) as Serializable)
        start(ReceiverActivity::class.java, intent).chooseAndSend("First", "Second")
        waitFor { chosen.all { assets(it.externalId).size == 1 } }
        // The third album must stay empty.
        assertEquals(0, assets(other.externalId).size)
    }

    @Test
    fun anAlbumCreatedThereIsChosen() {
        currentAlbum("Existing")
        // Album dates are kept to the second: the new album is the most recently updated
        Thread.sleep(1100)
        // A share with no stream is enough here, since only creating and choosing an album is
        // tested.
        val activity = start(ReceiverActivity::class.java, Intent(Intent.ACTION_SEND).setType("image/*"))
        activity.findViewById<View>(R.id.fragAlbumsBtnAdd).performClick()
        waitFor { activity.supportFragmentManager.fragments.any { it is CreateAlbumDialog && it.view != null } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<CreateAlbumDialog>().single()
        dialog.requireView().findViewById<TextInputEditText>(R.id.name).setText("Fresh")
        dialog.requireView().findViewById<View>(R.id.save).performClick()
        // Saving the dialog must leave the new album chosen, with no tap on its row.
        waitFor { activity.albumsAdapter!!.setIds.isNotEmpty() }
        val fresh = RestImp.instance.client.getAllUserAlbums().execute().body()!!.success!!.albums.single { it.name == "Fresh" }
        assertEquals(setOf(fresh.externalId), activity.albumsAdapter!!.setIds)
        assertEquals("1 Album selected", activity.toolbar().title)

        // Pulled to refresh, the list is reloaded with nothing chosen, and stays so
        val swipe = activity.findViewById<SwipeRefreshLayout>(com.branedor.common.R.id.swipe)
        val x = swipe.width / 2f
        // Down near the top, then moves to 300 and 600 px below, then up: a long downward pull on
        // the list.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f).forEach { (action, y) ->
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10 + y, 0))
        }
        // Robolectric does not draw the spinner's animation, at whose end a device starts the refresh
        val spinner = SwipeRefreshLayout::class.java.getDeclaredField("mCircleView").apply { isAccessible = true }.get(swipe)
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        // After the reload nothing is chosen and refreshing has stopped.
        waitForFrames { activity.albumsAdapter!!.setIds.isEmpty() && !swipe.isRefreshing }
        // About 100 more rounds of frames and 10 ms sleeps give any late callback time to run, so
        // the empty choice is shown to last.
        repeat(100) { waitForFrames { true }; Thread.sleep(10) }
        assertEquals(emptySet<String>(), activity.albumsAdapter!!.setIds)
        // With nothing chosen, the title falls back to the share_to string.
        assertEquals(activity.getString(R.string.share_to), activity.toolbar().title)
    }
}
