/*
 * Exercises the showMessageDialog extension on a bare AppCompatActivity built and set up by
 * Robolectric. The extension returns the dialog fragment, and the test idles the main looper after
 * each show or click so that posted fragment work runs before views or state are read. One test
 * checks the title, message, default button labels and negative-button visibility, then that a
 * positive click runs the action and dismisses the dialog. The other checks that showing a second
 * dialog removes the first.
 */
package com.branedor.common.dialogs

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.branedor.common.R
import com.branedor.common.extensions.showMessageDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MessageDialogTest {

    @Test
    fun showMessageDialogShowsTitleMessageAndButtonsAndAnswersTheClick() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var answered = ""
        val dialog = activity.showMessageDialog("Leave album", "Photos stay for the others",
            shouldShowNegativeButton = true, positiveAction = { answered = "yes" })
        // Idling lets the pending fragment transaction run; before that, requireView below would
        // throw.
        ShadowLooper.idleMainLooper()

        val view = dialog.requireView()
        assertEquals("Leave album", view.findViewById<TextView>(R.id.dialogTitleTextView).text)
        assertEquals("Photos stay for the others", view.findViewById<TextView>(R.id.dialogMessageTextView).text)
        val positive = view.findViewById<Button>(R.id.dialogPositiveButton)
        val negative = view.findViewById<Button>(R.id.dialogNegativeButton)
        // No button texts are passed, so the labels must fall back to the dialog_ok and
        // dialog_cancel strings.
        assertEquals(activity.getString(R.string.dialog_ok), positive.text)
        assertEquals(activity.getString(R.string.dialog_cancel), negative.text)
        assertEquals(View.VISIBLE, negative.visibility)

        positive.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("yes", answered)
        // Either state is accepted, because after the click the removal may still be under way or
        // already done.
        assertTrue(dialog.isRemoving || !dialog.isAdded)
    }

    @Test
    fun aSecondDialogTakesThePlaceOfTheFirst() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val first = activity.showMessageDialog("First")
        ShadowLooper.idleMainLooper()
        val second = activity.showMessageDialog("Second")
        ShadowLooper.idleMainLooper()
        // A second show must replace the first dialog rather than stack on top of it.
        assertFalse(first.isAdded)
        assertTrue(second.isAdded)
    }
}
