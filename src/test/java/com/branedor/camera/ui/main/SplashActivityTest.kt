/*
 * Drives SplashActivity's sign-in paths under Robolectric, each test starting the activity after
 * the @Before hook has called startStandIn. Two tests push a result into the activity's private
 * socialNetworkHelper listener as if Google or Facebook had answered, and the third clicks the
 * incognito button. Results are handled asynchronously, so checks go through waitFor polling until
 * the next started activity or a shown MessageDialog appears. Only then do the tests read the
 * TokenStorage and UserStorage singletons. The result must be injected after start returns,
 * because the helper and its listener are read from the running activity.
 */
package com.branedor.camera.ui.main

import android.widget.TextView
import com.branedor.camera.R
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.start
import com.branedor.camera.startStandIn
import com.branedor.camera.waitFor
import com.branedor.common.dialogs.MessageDialog
import com.branedor.common.utils.SocialNetworkHelper
import com.branedor.common.utils.SocialNetworkHelper.Companion.TYPE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun loggedOut() {
        startStandIn()
    }

    /** What the Google or Facebook SDK hands SplashActivity once the user has signed in there. */
    private fun signedInWith(activity: SplashActivity, code: String, type: TYPE) {
        // The field is read by reflection, so renaming socialNetworkHelper in SplashActivity
        // breaks this helper at run time rather than at compile time, and a field of another type
        // makes the cast throw.
        val helper = SplashActivity::class.java.getDeclaredField("socialNetworkHelper").apply { isAccessible = true }.get(activity) as SocialNetworkHelper
        // listener is force-unwrapped, so this throws unless SplashActivity has set it by the time
        // start returns; the SDK result arrives as a Pair of code and type.
        helper.listener!!.onResult(code to type)
    }

    @Test
    fun googleSignInStoresTheSessionAndOpensMain() {
        val activity = start(SplashActivity::class.java)
        signedInWith(activity, "lee@example.org", TYPE.GOOGLE)
        // Opening MainActivity is not immediate, so the test polls for it as the next started
        // activity instead of asserting at once.
        waitFor { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(TokenStorage.isLoggedIn())
        assertEquals("lee", UserStorage.instance!!.allData!!.name)
    }

    @Test
    fun facebookWithoutEmailPermissionShowsThePermissionDialog() {
        val activity = start(SplashActivity::class.java)
        signedInWith(activity, "token-no-email", TYPE.FACEBOOK)
        // The poll waits for the dialog's view as well as the fragment, because requireView below
        // throws until the view is created.
        waitFor { activity.supportFragmentManager.fragments.any { it is MessageDialog && it.view != null } }
        // single() fails the test if there is no MessageDialog or more than one.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<MessageDialog>().single().requireView()
        assertEquals(activity.getString(R.string.facebook_permission), dialog.findViewById<TextView>(R.id.dialogTitleTextView).text)
        assertTrue(!TokenStorage.isLoggedIn())
    }

    @Test
    fun startIncognitoOpensMainWithoutAnAccount() {
        val activity = start(SplashActivity::class.java)
        activity.findViewById<TextView>(R.id.startIncognito).performClick()
        // No waitFor is needed here: the click must switch incognito mode on synchronously.
        assertTrue(UserStorage.isIncognito)
        // MainActivity is started from the intent that SplashActivity launched, so it receives the
        // same extras.
        val main = start(MainActivity::class.java, shadowOf(activity).nextStartedActivity)
        // Without a stored token, MainActivity must still stay open in incognito mode.
        assertTrue(!main.isFinishing)
        // The bus handler is called directly with a fresh event, so the test does not depend on
        // event delivery.
        main.onIncognitoDialogShow(com.branedor.camera.bus.EventIncognitoModeDialog())
        waitFor { main.supportFragmentManager.fragments.any { it is MessageDialog && it.view != null } }
    }
}
