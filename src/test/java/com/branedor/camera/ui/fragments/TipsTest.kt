package com.branedor.camera.ui.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.branedor.camera.R
import com.branedor.camera.bus.EventShowTips
import com.branedor.camera.currentAlbum
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import org.greenrobot.eventbus.EventBus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TipsTest {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun gridTipsStepThroughTheirBubbles() {
        startStandIn()
        signIn("zed")
        currentAlbum("Tips")
        MetaStorage.instance!!.changeAndSaveData { it.isGridFirst = true; it }
        val activity = start(MainActivity::class.java)
        waitFor { activity.screen() is AlbumFragment && activity.screen()!!.view != null }
        EventBus.getDefault().post(EventShowTips())
        val decor = activity.window.decorView
        waitFor { texts(decor).contains(activity.getString(R.string.help_grid_1)) }
        val next = ArrayList<View>().also { decor.findViewsWithText(it, "NEXT", View.FIND_VIEWS_WITH_TEXT) }.first()
        next.performClick()
        waitFor { texts(decor).contains(activity.getString(R.string.help_grid_2)) }
    }
}
