/*
 * Robolectric tests of the album-creation dialog, each starting with startStandIn. The first test
 * shows the dialog directly over ReceiverActivity with no current album. It checks that saving an
 * empty name sets an error on the input layout, and that a valid name becomes the current album.
 * The second test reaches the dialog through the camera in incognito mode, and checks that the
 * keyboard's Go action swaps the dialog for the incognito offer. Views attach asynchronously, so
 * each step waits with waitFor before it touches them.
 */
package com.branedor.camera.ui.dialogs

import android.view.inputmethod.EditorInfo
import android.view.View
import android.widget.TextView
import com.branedor.camera.R
import com.branedor.camera.messageDialog
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.ui.main.MainActivity
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.ReceiverActivity
import com.branedor.camera.waitFor
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreateAlbumDialogTest {

    @Test
    fun emptyNameIsRefusedAndAGoodNameIsCreatedAndMadeCurrent() {
        startStandIn()
        signIn("ida")
        // With no current album, the waitFor at the end can only pass once the dialog's save has
        // stored "Summer".
        CurrentAlbumStorage.instance!!.removeAll()
        val activity = start(ReceiverActivity::class.java)
        val dialog = CreateAlbumDialog.newInstance()
        dialog.show(activity.supportFragmentManager)
        // show commits the fragment asynchronously, and requireView throws until the view exists.
        waitFor { dialog.view != null }
        val view = dialog.requireView()

        view.findViewById<TextView>(R.id.save).performClick()
        // The error is checked before any text is typed; the same view is then reused for the
        // valid attempt.
        assertEquals("Name is empty", view.findViewById<TextInputLayout>(R.id.inputLayout).error)

        view.findViewById<TextInputEditText>(R.id.name).setText("Summer")
        view.findViewById<TextView>(R.id.save).performClick()
        waitFor { CurrentAlbumStorage.allData?.name == "Summer" }
    }

    @Test
    fun goOnTheKeyboardInIncognitoOffersSignInInstead() {
        startStandIn()
        // Set before MainActivity starts, so the launch flow already sees incognito mode.
        UserStorage.isIncognito = true
        // The camera opens first; past its tips it asks for an album
        MetaStorage.instance!!.changeAndSaveData { it.forceCameraHelp = true; it }
        val main = start(MainActivity::class.java)
        val decor = main.window.decorView
        // The lambda searches again on each call, because each tip can replace the one before it.
        val skips = { ArrayList<View>().also { decor.findViewsWithText(it, "SKIP", View.FIND_VIEWS_WITH_TEXT) } }
        waitFor { skips().isNotEmpty() }
        // Keeps clicking the first SKIP view found until a search returns none, so every tip in
        // the chain is dismissed.
        while (true) skips().firstOrNull()?.performClick() ?: break
        // The dialog can sit in a child fragment manager, so one level of children is flattened in
        // with the top-level fragments.
        val fragments = { main.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments } }
        waitFor { fragments().any { it is CreateAlbumDialog && it.view != null } }
        val name = fragments().filterIsInstance<CreateAlbumDialog>().single().requireView().findViewById<TextInputEditText>(R.id.name)
        name.setText("Secret")
        // Uses the editor action instead of the save button, which sends the name down the
        // keyboard path.
        name.onEditorAction(EditorInfo.IME_ACTION_GO)
        val offer = main.messageDialog().requireView().findViewById<TextView>(com.branedor.common.R.id.dialogTitleTextView)
        assertEquals(main.getString(R.string.dialog_incognito_title), offer.text)
        // The create dialog must be gone once the offer is shown.
        assertTrue(fragments().none { it is CreateAlbumDialog })
    }
}
