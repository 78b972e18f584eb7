/*
 * Launches the app the way a device would and reports the screen that stays open. start follows a
 * chain of activities: each is built from the intent the previous one started, but only if that
 * previous one finished itself, so a forwarding screen is passed through. The last activity's
 * visible texts are printed and its window is drawn into a PNG.
 */
package com.branedor.camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its host would: App from the manifest, the server stand-in, then the
 * manifest's launcher activity and whatever it opens. Prints the screen that came up and saves
 * it as target/screen.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        startStandIn()
        val context = ApplicationProvider.getApplicationContext<App>()
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var activity: Activity? = null
        // The loop stops at an activity that either stays open or starts nothing.
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            // An always-true condition idles the main looper once, so posted work such as a
            // forwarding startActivity runs before the check.
            waitFor { true }
            intent = shadowOf(activity).nextStartedActivity?.takeIf { activity.isFinishing }
        }
        val root = activity!!.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // createBitmap rejects a zero size, which a window that hasn't been laid out would give.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views and everything inside them are skipped, so only text on screen is printed.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
