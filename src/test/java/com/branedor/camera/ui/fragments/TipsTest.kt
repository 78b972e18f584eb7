/*
 * Walks the grid's tip bubbles and then checks that the side-menu icon still opens the drawer.
 * With the grid set as the first screen, the test posts EventShowTips, finds bubble buttons by
 * their visible text on the window's decor view, and checks which tip texts are present. It clicks
 * NEXT once, then SKIP until none is left. Finally it taps the menu icon and draws frames until
 * the drawer reports open.
 */
package com.branedor.camera.ui.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.branedor.camera.R
import com.branedor.camera.bus.EventShowTips
import com.branedor.camera.currentAlbum
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.texts
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import com.branedor.camera.waitForFrames
import org.junit.Assert.assertFalse
import org.greenrobot.eventbus.EventBus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TipsTest {

    @Test
    fun gridTipsStepThroughTheirBubblesAndLeaveTheMenuWorking() {
        startStandIn()
        signIn("zed")
        currentAlbum("Tips")
        MetaStorage.instance!!.changeAndSaveData { it.isGridFirst = true; it }
        val activity = start(MainActivity::class.java)
        waitFor { activity.screen() is AlbumFragment && activity.screen()!!.view != null }
        EventBus.getDefault().post(EventShowTips())
        val decor = activity.window.decorView
        waitFor { decor.texts().contains(activity.getString(R.string.help_grid_1)) }
        // NEXT is searched across the whole window's views; first() fails if no such button shows.
        val next = ArrayList<View>().also { decor.findViewsWithText(it, "NEXT", View.FIND_VIEWS_WITH_TEXT) }.first()
        next.performClick()
        waitFor { decor.texts().contains(activity.getString(R.string.help_grid_2)) }
        // SKIP is clicked until the search comes back empty, however many bubbles remain.
        while (true) ArrayList<View>().also { decor.findViewsWithText(it, "SKIP", View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()?.performClick() ?: break
        assertFalse(decor.texts().contains(activity.getString(R.string.help_grid_2)))

        // The tips leave the side-menu icon's own click: it opens the drawer
        (activity.screen() as AlbumFragment).sideMenu!!.performClick()
        // Frames are drawn for the drawer's slide to run
        val frame = Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888))
        waitForFrames { decor.draw(frame); activity.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START) }
    }
}
