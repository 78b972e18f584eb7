package com.branedor.camera.ui.dialogs

import android.widget.TextView
import com.branedor.camera.R
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.signIn
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.main.ReceiverActivity
import com.branedor.camera.waitFor
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreateAlbumDialogTest {

    @Test
    fun emptyNameIsRefusedAndAGoodNameIsCreatedAndMadeCurrent() {
        startStandIn()
        signIn("ida")
        CurrentAlbumStorage.instance!!.removeAll()
        val activity = start(ReceiverActivity::class.java)
        val dialog = CreateAlbumDialog.newInstance()
        dialog.show(activity.supportFragmentManager)
        waitFor { dialog.view != null }
        val view = dialog.requireView()

        view.findViewById<TextView>(R.id.save).performClick()
        assertEquals("Name is empty", view.findViewById<TextInputLayout>(R.id.inputLayout).error)

        view.findViewById<TextInputEditText>(R.id.name).setText("Summer")
        view.findViewById<TextView>(R.id.save).performClick()
        waitFor { CurrentAlbumStorage.allData?.name == "Summer" }
    }
}
