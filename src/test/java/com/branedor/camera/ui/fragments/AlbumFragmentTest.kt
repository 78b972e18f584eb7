package com.branedor.camera.ui.fragments

import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.currentAlbum
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import com.branedor.common.R
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlbumFragmentTest {

    @Before
    fun signedInWithAnAlbum() {
        startStandIn()
        signIn("grace")
        MetaStorage.instance!!.changeAndSaveData { it.isGridFirst = true; it }
    }

    @Test
    fun gridShowsTheAlbumsPhotosFromTheServer() {
        currentAlbum("Trip", photos = 3)
        val activity = start(MainActivity::class.java)
        waitFor { (activity.screen() as? AlbumFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 3 }
    }
}
