/*
 * Starts a Facebook or Google sign-in from a BaseActivity and hands the resulting credential to a
 * listener as a pair of string and provider type. facebook() clears any previous Facebook session,
 * registers a callback and opens the web login. google() builds or reuses a GoogleApiClient, signs
 * out the previous account and launches the sign-in screen for a result. The host activity must
 * pass its onActivityResult calls to this helper, which routes Google results by request code and
 * forwards every result to the Facebook callback manager.
 */
package com.branedor.common.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.branedor.common.activity.BaseActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope

class SocialNetworkHelper(private var activity: BaseActivity): GoogleApiClient.ConnectionCallbacks {

    /**
     * Created on each facebook() call; while it is null, onActivityResult skips the Facebook
     * forwarding.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * For Facebook the string is the access token; for Google it is the server auth code, or an
     * empty string when the account has none.
     */
    var listener: ResultListener<Pair<String, TYPE>>? = null

    constructor(activity: BaseActivity, listener: ResultListener<Pair<String, TYPE>>): this(activity) {
        this.listener = listener
    }

    private val permissionFB: Collection<String> = mutableListOf("email", "public_profile")
    private var mGoogleApiClient: GoogleApiClient? = null
    private lateinit var gso: GoogleSignInOptions

    fun facebook() {
        callbackManager = CallbackManager.Factory.create()
        // Web-only behaviour plus the logOut below make each call show the login page instead of
        // reusing a cached session.
        LoginManager.getInstance().loginBehavior = LoginBehavior.WEB_ONLY
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    listener?.onResult(Pair(loginResult.accessToken.token, TYPE.FACEBOOK))
                }

                override fun onCancel() {
                }

                override fun onError(error: FacebookException) {
                }
            })
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionFB)
    }

    fun google(cacheClear: Boolean = true) {

        // The client and gso are built once per helper, so later calls reuse the options from the
        // first call.
        if (mGoogleApiClient == null)
        {
            gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestScopes(Scope(Scopes.PROFILE))
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().build()
            try {
                // The failure lambda only reads the error code and discards it, so connection
                // failures are not reported to the listener.
                mGoogleApiClient = GoogleApiClient.Builder(activity)
                    .enableAutoManage(activity) { it.errorCode }
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build()
            } catch (e: IllegalStateException) {
                // An auto-managed client already exists; reuse the one bound to an activity
                for (client in GoogleApiClient.getAllClients()) {
                    // The first client whose context is an Activity is taken; if none matches, the
                    // client stays null and connect below is skipped.
                    if (client.context is Activity) {
                        mGoogleApiClient = client
                        break
                    }
                }
            }
        }

        val mGoogleSignInClient = GoogleSignIn.getClient(activity, gso)
        GoogleSignIn.getLastSignedInAccount(activity)

        // Signing out first makes the sign-in screen ask for an account again rather than reusing
        // the last one.
        mGoogleSignInClient?.signOut()

        mGoogleApiClient?.connect()

        val loginIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
        // The result comes back through the host activity to onActivityResult under
        // GOOGLE_SIGN_IN.
        activity.startActivityForResult(loginIntent, GOOGLE_SIGN_IN)
    }

    fun unregisterConnectionCallbacks() {
        mGoogleApiClient?.unregisterConnectionCallbacks(this)
    }

    /**
     * Unregistering right after clearDefaultAccountAndReconnect stops the reconnect from calling
     * this method again in a loop.
     */
    override fun onConnected(bundle: Bundle?) {
        mGoogleApiClient?.clearDefaultAccountAndReconnect()
        unregisterConnectionCallbacks()
    }

    override fun onConnectionSuspended(i: Int) {

    }

    fun stopAutoManage() {
        // An unconnected client is left auto-managed by the activity.
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.stopAutoManage(activity)
            mGoogleApiClient!!.disconnect()
        }
    }

    /**
     * signOut runs even when the client is not connected; any exception is printed and swallowed.
     */
    private fun tryToCleanDefaultAccount(googleApiClient: GoogleApiClient?) {
        googleApiClient?.let { apiClient ->
            try {
                if (apiClient.isConnected) {
                    apiClient.clearDefaultAccountAndReconnect()
                    unregisterConnectionCallbacks()
                    apiClient.disconnect()
                }

                Auth.GoogleSignInApi.signOut(apiClient)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == GOOGLE_SIGN_IN -> {
                val result: GoogleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data)

                checkGoogleLogin(result)
            }
            // If no signed-in account with an id exists after this request, the Google sign-in
            // flow restarts.
            requestCode == GOOGLE_BIRTHDAY_SCOPE_PERMISSION -> {
                val mAccount = GoogleSignIn.getLastSignedInAccount(activity)
                if (mAccount == null || mAccount.id == null) {
                    google(false)
                }
            }
        }

        // Runs for every request code so the callback registered in facebook() can receive its
        // login result.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun checkGoogleLogin(result: GoogleSignInResult) {
        // Failed or cancelled Google sign-ins produce no listener call.
        if (result.isSuccess) {
            listener?.onResult(Pair(result.signInAccount?.serverAuthCode ?: "",
                TYPE.GOOGLE)
            )
        }
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell the two Google results apart.
         */
        private const val GOOGLE_SIGN_IN = 122
        private const val GOOGLE_BIRTHDAY_SCOPE_PERMISSION = 117
        private const val BIRTH_DAY_SCOPE = "https://www.googleapis.com/auth/user.birthday.read"
        private const val FIELDS = "fields"
        private const val FB_PARAMS =
            "id, first_name, last_name ,email, picture, gender, cover, picture.type(large)"

        enum class TYPE(val snName: String) {
            GOOGLE("Google"),
            FACEBOOK("Facebook")
        }
    }

}
