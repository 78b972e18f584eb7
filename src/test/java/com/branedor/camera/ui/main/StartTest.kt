/*
 * Checks which screen a cold start opens, resolving the launcher activity from the manifest
 * through the package manager instead of naming it. launch starts that activity and, if it
 * finished while starting another one, starts the next one with that intent, so each test sees the
 * screen the user lands on. One test runs logged out and expects the sign-in buttons. The other
 * first gets a token from RestImp's client, stores it in TokenStorage and expects MainActivity
 * showing AlbumFragment.
 */
package com.branedor.camera.ui.main

import android.app.Activity
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.branedor.camera.App
import com.branedor.camera.R
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.requests.AuthRequest
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.fragments.AlbumFragment
import com.branedor.camera.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun start() {
        startStandIn()
    }

    /** The manifest's launcher activity, and the activity it hands on to, if it finishes. */
    private fun launch(): Activity {
        val context = ApplicationProvider.getApplicationContext<App>()
        // The !! throws if the manifest declares no launcher activity for the package.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val first = start(Class.forName(launcher.component!!.className) as Class<Activity>, launcher)
        // A hop is taken only when the first activity finished. An activity it started while
        // staying open is ignored, and at most one hop is followed.
        val next = shadowOf(first).nextStartedActivity?.takeIf { first.isFinishing } ?: return first
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    @Test
    fun loggedOutShowsTheSignInButtons() {
        val activity = launch()
        assertTrue(activity is SplashActivity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.google).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.facebook).visibility)
    }

    @Test
    fun storedTokenOpensTheAlbumScreen() {
        // execute runs the call synchronously on the test thread, and each !! fails the test if
        // the body, success or token is null.
        val token = RestImp.instance.client.loginGoogle(AuthRequest.GoogleLogin("ann")).execute().body()!!.success!!.token
        TokenStorage.instance!!.saveData(token)
        // The cast throws, and so fails the test, if a stored token does not lead to MainActivity.
        val activity = launch() as MainActivity
        // The nested primary navigation fragment is set only once navigation has run, so the test
        // polls for it before checking its type.
        waitFor { activity.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment != null }
        assertTrue(activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment is AlbumFragment)
    }
}
