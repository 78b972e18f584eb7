/*
 * Robolectric tests of media flows for user "quin": the camera opening first, photos picked from
 * the gallery, and accepting an invite. The @Before method grants camera, audio and storage
 * permissions, so the camera can open without a prompt. grid() reads an album's assets straight
 * from REST, so the tests check server state instead of the UI.
 */
package com.branedor.camera.ui.fragments

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.branedor.camera.FirebaseEvents
import com.branedor.camera.R
import com.branedor.camera.bytesAt
import com.branedor.camera.camera.fragments.CameraFragment
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.managers.PostManager
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {

    @Before
    fun signedIn() {
        startStandIn()
        signIn("quin")
        // Grants the camera, audio and storage permissions up front, so no permission prompt
        // appears.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun grid(albumId: String) = RestImp.instance.client.albumGrid(albumId, userId = null).execute().body()!!.success!!.assets

    @Test
    fun cameraOpensFirstWithItsControls() {
        currentAlbum("Snaps")
        val activity = start(MainActivity::class.java)
        // Waits until the camera screen and its capture button exist.
        waitFor { (activity.screen() as? CameraFragment)?.view?.findViewById<View>(R.id.camera_capture_button) != null }
        assertEquals("Snaps", activity.findViewById<android.widget.TextView>(R.id.toolbarTitle).text)
    }

    @Test
    @Config(shadows = [FirebaseEvents::class], instrumentedPackages = ["com.google.firebase.analytics"])
    fun fivePhotosPickedFromTheGalleryAreUploadedAsFiveAndCounted() {
        val album = currentAlbum("Picked")
        val activity = gridScreen()
        // Drops events logged before the pick.
        FirebaseEvents.logged.clear()
        activity.screen()!!.requireView().findViewById<View>(R.id.gallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // File i holds i bytes, each equal to i; for example, the third file is three bytes of 3,
        // so all five files differ.
        val photos = (1..5).map { i -> File.createTempFile("picked", ".jpg").apply { writeBytes(ByteArray(i) { i.toByte() }) } }
        // The first URI starts the clip and the other four are added to it, five items in all.
        val clip = ClipData.newRawUri("", Uri.fromFile(photos[0])).apply { photos.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        waitFor { grid(album.externalId).size == 5 }
        // Compared as sets, so the order of assets on the server does not matter.
        assertEquals(photos.map { it.readBytes().toList() }.toSet(), grid(album.externalId).map { bytesAt(it.pathToAsset()!!) }.toSet())
        waitFor { FirebaseEvents.logged.any { it.first == "add_from_gallery" } }
        // num_items is read as a Long, so the expected value is 5L.
        assertEquals(5L, FirebaseEvents.logged.first { it.first == "add_from_gallery" }.second.get("num_items"))
    }

    @Test
    fun invitedUserAcceptsTheInviteAndTheAlbumOpens() {
        val album = currentAlbum("Wedding")
        // The invite token is issued under quin's session, before switching users.
        val token = RestImp.instance.client.inviteTokenForAlbum(album.externalId).execute().body()!!.success!!.token
        signIn("rae")
        // The new user starts with no current album.
        CurrentAlbumStorage.instance!!.removeAll()
        MetaStorage.instance!!.changeAndSaveData { it.isGridFirst = true; it }
        val activity = start(MainActivity::class.java)
        // processInvite is private and is called by reflection; getDeclaredMethod throws
        // NoSuchMethodException unless the name and both String parameters match.
        MainActivity::class.java.getDeclaredMethod("processInvite", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(activity, token, album.externalId)
        waitFor { CurrentAlbumStorage.allData?.externalId == album.externalId }
        // Rae's album list must hold only the invited album.
        assertEquals(listOf("Wedding"), RestImp.instance.client.getAllUserAlbums().execute().body()!!.success!!.albums.map { it.name })
    }
}
