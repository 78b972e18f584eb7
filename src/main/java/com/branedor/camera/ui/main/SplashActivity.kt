/*
 * Shows a sign-in screen with Facebook, Google and incognito entry, and goes straight on when a
 * token is already stored. A social login result from SocialNetworkHelper is exchanged with the
 * server for a token and user, which are saved before the last album is fetched. Both the success
 * and failure callbacks of that fetch call startMain. startMain either hands RESULT_OK back to a
 * caller that asked for login or opens MainActivity, carrying any dynamic link data.
 * onActivityResult must forward results to the helper, or its callback never runs.
 */
package com.branedor.camera.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.branedor.camera.R
import com.branedor.camera.bus.EventChangeAlbum
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.dialogFullNetworkListener
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.models.requests.AuthRequest
import com.branedor.camera.utils.Analytics
import com.branedor.common.activity.BaseActivity
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.utils.ResultListener
import com.branedor.common.utils.SocialNetworkHelper
import com.branedor.common.views.ClickableTextView
import org.greenrobot.eventbus.EventBus
import java.util.UUID

class SplashActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra flag: when set, a finished login returns a result to the caller instead of
         * opening MainActivity, and the incognito option is hidden.
         */
        const val NEED_LOGIN = "NEED_LOGIN"
        const val NEED_LOGIN_CODE = 102
        const val NEED_LOGIN_WITH_INCOGNITO = "NEED_LOGIN_WITH_INCOGNITO"
        /**
         * Extra key checked with hasExtra; when present, the incoming intent itself is retargeted
         * to MainActivity so its extras travel along.
         */
        const val DYNAMIC_LINK_DATA = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA"
    }

    /**
     * Nullable because it is built in onCreate; the click listeners and onActivityResult reach it
     * through safe calls.
     */
    private var socialNetworkHelper: SocialNetworkHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        socialNetworkHelper = SocialNetworkHelper(this, ResultListener { result ->
            val isIncognito = UserStorage.isIncognito
            UserStorage.isIncognito = false
            // result.first goes into the request for the network named by result.second; any type
            // other than GOOGLE is treated as Facebook.
            val socialRequest =
                if (result.second == SocialNetworkHelper.Companion.TYPE.GOOGLE)
                    AuthRequest.GoogleLogin(result.first)
                else
                    AuthRequest.FacebookLogin(result.first)
            val login =
                if (result.second == SocialNetworkHelper.Companion.TYPE.GOOGLE)
                    getClient().loginGoogle(socialRequest)
                else
                    getClient().loginFacebook(socialRequest)
            enqueue(login, dialogNetworkListener {
                it?.success?.let { success ->
                    TokenStorage.instance?.saveData(success.token)
                    UserStorage.instance?.saveData(success.user)
                    // A uuid is created only if none exists, so an earlier one is kept across
                    // logins.
                    MetaStorage.instance?.changeAndSaveData { meta ->
                        if (meta.uuid == null) meta.uuid = UUID.randomUUID().toString()
                        meta
                    }
                    Analytics.logEvent(
                        "sign_in",
                        arrayOf(
                            "social_network" to if (result.second == SocialNetworkHelper.Companion.TYPE.GOOGLE)
                                SocialNetworkHelper.Companion.TYPE.GOOGLE.snName
                            else
                                SocialNetworkHelper.Companion.TYPE.FACEBOOK.snName,
                            "Two_step_action" to "done"
                        ),
                        true
                    )
                    getLastAlbum(isIncognito)
                    // Returning here keeps the error handling below from running after a
                    // successful login.
                    return@dialogNetworkListener
                }

                it?.errorsArray?.let {
                    // Only the first error's code is checked; 100002 shows the Facebook permission
                    // message, and any other code shows nothing here.
                    when (it.firstOrNull()?.code) {
                        100002 -> showMessageDialog(
                            getString(R.string.facebook_permission),
                            getString(R.string.facebook_permission_message)
                        )
                    }
                }
            })


        })
        initViews()
        // isFirstStart is cleared inside the same save, so first_app_launch is logged once; the
        // lambda must return the meta object to be stored.
        MetaStorage.instance?.changeAndSaveData {
            if (it.isFirstStart) {
                it.isFirstStart = false
                Analytics.logEvent(
                    "first_app_launch",
                    arrayOf(
                        "screen_name" to "Login"
                    )
                )
            }
            it
        }
    }

    /**
     * A failed album fetch still calls startMain, so navigation never waits on the album; it is
     * saved only when success is non-null.
     */
    private fun getLastAlbum(isIncognito: Boolean) {
        enqueue(getClient().getLastAlbum(),
            dialogFullNetworkListener(false, {
                it.success?.let { album ->
                    CurrentAlbumStorage.instance?.saveData(album)
                }
                if (isIncognito)
                    // Posted sticky so a subscriber registering after this screen closes still
                    // receives it.
                    EventBus.getDefault().postSticky(EventChangeAlbum())
                startMain()
            }, {
                startMain()
            })
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Hides incognito when the new intent asks for login or carries a true deepLink flag.
        if (intent.getBooleanExtra(NEED_LOGIN, false) || intent.getBooleanExtra(
                "deepLink",
                false
            )
        ) {
            findViewById<TextView>(R.id.startIncognito)?.isVisible = false
        }

    }

    private fun startMain() {
        // A caller that launched this screen for login, with or without incognito, gets RESULT_OK
        // and this screen closes.
        if (intent.getBooleanExtra(NEED_LOGIN, false)
            || intent.getBooleanExtra(NEED_LOGIN_WITH_INCOGNITO, false)
        ) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            // Retargeting the current intent keeps the dynamic link extras; otherwise a fresh
            // intent without extras is used.
            val intent = if (intent.hasExtra(DYNAMIC_LINK_DATA))
                intent.setClass(this, MainActivity::class.java)
            else
                Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    override fun findToolbar(): Toolbar? {
        return null
    }

    override fun initViews() {

        // With a stored token, every sign-in control is hidden and startMain runs before any click
        // listener is attached.
        if (TokenStorage.isLoggedIn()) {
            findViewById<LinearLayout>(R.id.facebook)?.isVisible = false
            findViewById<LinearLayout>(R.id.google)?.isVisible = false
            findViewById<ClickableTextView>(R.id.privacy)?.isVisible = false
            findViewById<TextView>(R.id.startIncognito)?.isVisible = false
            startMain()
            return
        }

        findViewById<LinearLayout>(R.id.facebook)?.setOnClickListener {
            socialNetworkHelper?.facebook()
            Analytics.logEvent(
                "sign_in",
                arrayOf(
                    "social_network" to SocialNetworkHelper.Companion.TYPE.FACEBOOK.snName,
                    "Two_step_action" to "go"
                ),
                true
            )
        }
        findViewById<LinearLayout>(R.id.google)?.setOnClickListener {
            socialNetworkHelper?.google(true)
            Analytics.logEvent(
                "sign_in",
                arrayOf(
                    "social_network" to SocialNetworkHelper.Companion.TYPE.GOOGLE.snName,
                    "Two_step_action" to "go"
                ),
                true
            )
        }
        // Incognito is hidden when login was requested explicitly or a dynamic link arrived; its
        // listener is still attached below.
        if (intent.getBooleanExtra(NEED_LOGIN, false)
            || intent.hasExtra(DYNAMIC_LINK_DATA)
        ) {
            findViewById<TextView>(R.id.startIncognito)?.isVisible = false
        }
        findViewById<TextView>(R.id.startIncognito)?.setOnClickListener {
            // Incognito skips the network login; the flag is read and reset by the login callback
            // if the user signs in later.
            UserStorage.isIncognito = true
            startMain()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper sees the result before super, so a finished social login reaches the callback
        // in onCreate.
        socialNetworkHelper?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun menuDrawableId(): Int = -1


}
