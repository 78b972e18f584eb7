package com.branedor.camera.ui.main

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.branedor.camera.R
import com.branedor.camera.currentAlbum
import com.branedor.camera.rest.RestImp
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.waitFor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverActivityTest {

    @Test
    fun sharedImagesAreUploadedToTheChosenAlbum() {
        startStandIn()
        signIn("oz")
        val album = currentAlbum("Shared")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val images = (1..2).map { Uri.fromFile(File.createTempFile("shared", ".jpg").apply { writeBytes(byteArrayOf(it.toByte())) }) }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").apply {
            clipData = ClipData.newRawUri("", images[0]).apply { addItem(ClipData.Item(images[1])) }
        }
        val activity = start(ReceiverActivity::class.java, intent)
        waitFor { activity.albumsAdapter?.getAllData()?.values?.flatten()?.any { it.externalId == album.externalId } == true }
        activity.albumsAdapter!!.setIds.add(album.externalId)
        activity.findViewById<Toolbar>(R.id.actReceiverToolbar).menu.performIdentifierAction(R.id.menuActionDone, 0)
        waitFor { RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets.size == 2 }
    }
}
