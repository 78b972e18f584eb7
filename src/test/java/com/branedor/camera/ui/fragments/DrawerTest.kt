/*
 * Robolectric tests of the side-menu album list, MenuFragment, for user "lia" with three albums:
 * listing, search, selection and sort order. The @Before method creates the albums, opens the grid
 * and waits until the adapter lists three distinct names. names() flattens the adapter's grouped
 * data in order, so tests compare ordered lists.
 */
package com.branedor.camera.ui.fragments

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.branedor.camera.R
import com.branedor.camera.currentAlbum
import com.branedor.camera.gridScreen
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.row
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.dialogs.sf.SortAlbumsListDialog
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private lateinit var activity: MainActivity
    private lateinit var menu: MenuFragment

    /** Kite Festival is the most recently updated album, and the current one. */
    @Before
    fun threeAlbums() {
        startStandIn()
        signIn("lia")
        currentAlbum("Kitchen Reno")
        currentAlbum("Fjord Trip")
        // Waits just over a second before the last album, so its update time is later than the
        // other two.
        Thread.sleep(1100)
        currentAlbum("Kite Festival")
        activity = gridScreen()
        menu = activity.supportFragmentManager.findFragmentById(R.id.sideMenu_fragment) as MenuFragment
        // toSet requires three distinct names before any test runs.
        waitFor { names().toSet().size == 3 }
    }

    /** The albums in the drawer's rows, in order. */
    private fun names() = menu.albumsAdapter.getAllData().values.flatten().map { it.name }

    @Test
    fun eachAlbumIsListedOnceSearchedAndMadeCurrent() {
        // The default order is by name, A to Z.
        assertEquals(listOf("Fjord Trip", "Kitchen Reno", "Kite Festival"), names())
        // Lowercase "ki" matches "Kitchen Reno" and "Kite Festival", so the search ignores case.
        menu.requireView().findViewById<EditText>(R.id.search).setText("ki")
        waitFor { names() == listOf("Kitchen Reno", "Kite Festival") }
        menu.requireView().findViewById<View>(R.id.closeSearch).performClick()
        // Closing the search restores the full list.
        waitFor { names() == listOf("Fjord Trip", "Kitchen Reno", "Kite Festival") }
        menu.recyclerView!!.row("Fjord Trip").performClick()
        // No wait: the click must set the current album before it returns.
        assertEquals("Fjord Trip", CurrentAlbumStorage.allData?.name)
    }

    @Test
    fun sortRowOrdersTheAlbumsByTheChoice() {
        // Opens the sort dialog and asserts which radio is checked. It then clicks the choice and
        // waits until the dialog is dismissed.
        fun choose(current: Int, choice: Int) {
            menu.requireView().findViewById<View>(R.id.sort).performClick()
            val dialog = activity.supportFragmentManager.fragments.filterIsInstance<SortAlbumsListDialog>().single()
            assertEquals(current, dialog.requireView().findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
            dialog.requireView().findViewById<RadioButton>(choice).performClick()
            waitFor { activity.supportFragmentManager.fragments.none { it is SortAlbumsListDialog } }
        }
        // Switches from name order to update time; "Kite Festival" was updated last.
        choose(R.id.nameAZ, R.id.updated)
        assertEquals("Kite Festival", names().first())
        // The dialog must now show "updated" as checked, proving the choice was kept.
        choose(R.id.updated, R.id.nameAZ)
        assertEquals(listOf("Fjord Trip", "Kitchen Reno", "Kite Festival"), names())
    }
}
