/*
 * Checks that the upload queue carries on past a failing photo. One photo belongs to a deleted
 * album and one to a live album, and both are posted as completed assets. The live photo must be
 * posted, uploaded and then removed from the local database, leaving exactly one asset on the
 * server.
 */
package com.branedor.camera.managers

import com.branedor.camera.bus.EventAssetComplete
import com.branedor.camera.currentAlbum
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.rest.RestImp
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.waitFor
import java.io.File
import java.util.concurrent.Executors
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostManagerTest {

    private fun <T> db(work: () -> T): T = Executors.newSingleThreadExecutor().submit(work).get()

    @Test
    fun pendingPhotoIsPostedUploadedAndThenLeavesTheQueueAfterOneThatFails() {
        startStandIn()
        signIn("jon")
        val gone = currentAlbum("Gone")
        // Deleting the album on the server leaves the first photo pointing at an album that no
        // longer exists.
        RestImp.instance.client.deleteAlbum(gone.externalId).execute()
        val album = currentAlbum("Queue")
        val failing = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(6, 6)) }
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(7, 7, 7)) }

        PostManager.getInstance().register()
        PendingAssetsManager.instance.checkPendingAssets()
        // The server answers 404 for the first photo, whose album is gone
        EventBus.getDefault().postSticky(EventAssetComplete(AssetEntity(null, gone.externalId, failing.path, gone.externalId)))
        EventBus.getDefault().postSticky(EventAssetComplete(AssetEntity(null, album.externalId, photo.path, album.externalId)))

        // Posted and uploaded (it gets the server's id), then confirmed ready and dropped locally
        waitFor { db { DatabaseProvider.client().getAllAssets() }.any { it.externalAlbumId == album.externalId && it.externalId != null } }
        waitFor { db { DatabaseProvider.client().getAllAssets() }.none { it.externalAlbumId == album.externalId } }
        val grid = RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets
        // Exactly one asset: the failing photo never reached the live album, and the live photo
        // wasn't posted twice.
        assertEquals(1, grid.size)
        // Unregistering and stopping keeps the queue from acting on state from later tests.
        PostManager.getInstance().unregister()
        PendingAssetsManager.instance.stop()
    }
}
