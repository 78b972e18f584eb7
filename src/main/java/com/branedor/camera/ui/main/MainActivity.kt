/*
 * Hosts the main navigation screen: it sends unauthenticated users who are not in incognito mode
 * to SplashActivity, builds the toolbar and drawer, and may jump straight to the camera. Each
 * launch or new intent is checked for a Firebase dynamic link, whose album id and invite token
 * either switch to a stored album or accept the invite and store the album. A multi-select bar is
 * driven over EventBus: adapters post counts, and the activity posts share, favourite, delete and
 * cancel actions back. EventBus subscriptions live between onStart and onStop, so sticky events
 * posted while stopped are delivered on the next start.
 */
package com.branedor.camera.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.branedor.camera.App
import com.branedor.camera.R
import com.branedor.camera.bus.CancelMultiSelectEvent
import com.branedor.camera.bus.EventAlbumsComplete
import com.branedor.camera.bus.EventChangeAlbum
import com.branedor.camera.bus.EventIncognitoModeDialog
import com.branedor.camera.bus.EventShowTips
import com.branedor.camera.bus.EventToolbarTitleUpdate
import com.branedor.camera.bus.EventUpdateAlbums
import com.branedor.camera.bus.SelectorEventAdapter
import com.branedor.camera.bus.SelectorEventView
import com.branedor.camera.fcm.BranedorFirebaseMessagingService
import com.branedor.camera.managers.PendingAssetsManager
import com.branedor.camera.managers.PostManager
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.dialogFullNetworkListener
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.pojo.Token
import com.branedor.camera.ui.adapters.TypeEvent
import com.branedor.camera.ui.dialogs.MenuMultiSelectDialog
import com.branedor.camera.ui.fragments.AlbumFragmentDirections
import com.branedor.camera.utils.Analytics
import com.branedor.common.activity.BaseActivity
import com.branedor.common.extensions.animatedNavigate
import com.branedor.common.extensions.initialAnimation
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.utils.ResultListener
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    /**
     * Kept as a field so onSelectorEvent can attach or detach this same listener depending on how
     * many items are selected.
     */
    private val shareListener = View.OnClickListener {
        EventBus.getDefault().post(SelectorEventAdapter(typeEvent = TypeEvent.SHARE))
    }

    private val drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        }

        // Posted sticky, so a receiver that registers after the drawer opens still gets the
        // refresh request.
        override fun onDrawerOpened(drawerView: View) {
            EventBus.getDefault().postSticky(EventUpdateAlbums(null, false))
        }

        override fun onDrawerClosed(drawerView: View) {
        }

        override fun onDrawerStateChanged(newState: Int) {
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The swipe counter is reset to zero on every creation of this activity, including the
        // case that immediately redirects to the splash screen.
        MetaStorage.instance?.changeAndSaveData {
            it.swipeShowCounter = 0
            it
        }
        // The launch intent itself is retargeted, so its extras (such as dynamic link data) reach
        // SplashActivity. The early return matters: without it, setContentView and the view
        // lookups below would run on a finishing activity.
        if (TokenStorage.instance?.allData == null && !UserStorage.isIncognito) {
            intent.setClass(this, SplashActivity::class.java)
                .also {
                    startActivity(it)
                }
            finish()
            return
        }
        setContentView(R.layout.activity_main_navigation)
        initToolbar(true)
        // The camera opens on start only when isGridFirst is explicitly false (a missing
        // MetaStorage gives null, not false), a current album exists, and the launch did not come
        // with dynamic link data.
        if (MetaStorage.instance?.allData?.isGridFirst == false && CurrentAlbumStorage.allData != null
            && !this.intent.hasExtra(SplashActivity.DYNAMIC_LINK_DATA)) {
            MetaStorage.instance?.changeAndSaveData {
                it.forceCameraHelp = false
                it
            }
            // Posting to the container defers navigation until the view's message queue runs,
            // after onCreate has returned.
            findViewById<View>(R.id.fragment_container).post {
                AlbumFragmentDirections.actionAlbumFragmentToCameraFragment()
                    .setOpenMenu(true).also {
                        findNavController(R.id.fragment_container).initialAnimation(it)
                    }
            }

        }
        initViews()
        processIntent(intent)
        getCurrentUser()
        initFcm()
        PendingAssetsManager.instance.checkPendingAssets()
    }

    private fun initFcm() {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        // A failed token lookup is only printed; on success the token is sent to the server
        // through the messaging service.
        firebaseInstanceId.instanceId.addOnCompleteListener {
            if (!it.isSuccessful) {
                it.exception?.printStackTrace()
                return@addOnCompleteListener
            }
            it.result?.token?.also {
                BranedorFirebaseMessagingService.setTokenToServer(this, it)
            }
        }
    }

    private fun getCurrentUser() {
        // The stored user is replaced only when the response carries a non-null success payload;
        // otherwise nothing is saved.
        enqueue(getClient().me(), dialogNetworkListener(false, {
            it?.success?.let {
                UserStorage.instance?.saveData(it)
            }
        }))
    }


    private fun processIntent(intent: Intent?) {
        // A null intent does nothing, so no launch analytics event is logged for it.
        intent ?: return
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                pendingDynamicLinkData?.link?.also {
                    // The link's "t" parameter is passed as the invite token and "a" as the album
                    // id.
                    processInvite(it.getQueryParameter("t"), it.getQueryParameter("a"))
                }
            }
            .addOnFailureListener(this) { e ->
                e.printStackTrace()
            }.addOnCompleteListener {
                (if (it.isSuccessful) it.result else null)?.also {
                    // When a link resolved, the event also records the full link and the inviter's
                    // "uid", or "-1" if absent; a failed or empty lookup logs only the screen
                    // name.
                    val link = it.link
                    Analytics.logEvent(
                        "app_launch", arrayOf(
                            "screen_name" to "Login",
                            "deep_link" to link.toString(),
                            "user_id_invite" to (link?.getQueryParameter("uid") ?: "-1")
                        )
                    )
                } ?: Analytics.logEvent(
                    "app_launch", arrayOf(
                        "screen_name" to "Login"
                    )
                )
            }
    }

    private fun processInvite(token: String?, albumId: String?) {
        // Without an album id nothing happens; a null token is still wrapped and sent if the album
        // is not found locally.
        if (albumId == null) return
        DatabaseProvider.client()
            ?.getAlbumByIdRx(albumId)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                it?.also {
                    // The album is already stored locally, so no invite request is made and the
                    // app just switches to it.
                    postAlbum(it)
                }
            }, {
                // Album is not stored locally: accept the invite, store the album and open it
                enqueue(getClient().inviteAcceptForAlbum(Token(token)), dialogFullNetworkListener(function = {
                    it.success?.let {
                        // The album is inserted locally first, then saved as the current album,
                        // and only then logged and opened; postAlbum saves it once more before
                        // navigating.
                        DatabaseProvider.db.client()?.albumInsertRx(it)
                            ?.subscribeOn(Schedulers.io())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribe { _ ->
                                CurrentAlbumStorage.instance?.saveData(it) {
                                    Analytics.logEvent(
                                        "add_shared_album",
                                        arrayOf(),
                                        true,
                                        true,
                                        it
                                    )
                                    postAlbum(it)
                                }
                            }
                    }
                }) {

                })
            })
    }

    private fun postAlbum(album: AlbumEntity) {
        // The sticky change event and the navigation run in the save callback, after the new
        // current album has been stored.
        CurrentAlbumStorage.instance?.saveData(album) {
            EventBus.getDefault().postSticky(EventChangeAlbum())
            // In grid-first mode, or when launched from a dynamic link, the back stack is simply
            // returned to the album screen. Otherwise it returns there and then animates on to the
            // camera, the same screen onCreate opens at start.
            if (MetaStorage.instance?.allData?.isGridFirst != false || this.intent.hasExtra(
                    SplashActivity.DYNAMIC_LINK_DATA
                )
            ) {
                findNavController(R.id.fragment_container).popBackStack(R.id.albumFragment, false)
            } else {
                findNavController(R.id.fragment_container).popBackStack(R.id.albumFragment, false)
                findNavController(R.id.fragment_container)
                    .animatedNavigate(
                        AlbumFragmentDirections.actionAlbumFragmentToCameraFragment(
                        )
                    )
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processIntent(intent)
    }

    override fun navigationClick() {
        // If either "useBack" or "isSimpleReturn" is true in the current back stack entry, the
        // navigation icon acts as back instead of opening the drawer.
        val backStackEntry = findNavController(R.id.fragment_container).currentBackStackEntry
        // getBoolean returns false for a missing key, so entries without these arguments open the
        // drawer.
        if (backStackEntry?.arguments?.getBoolean("useBack") == true
            || backStackEntry?.arguments?.getBoolean("isSimpleReturn") == true
        ) {
            onBackPressed()
        } else {
            findViewById<DrawerLayout>(R.id.drawerLayout)?.openDrawer(GravityCompat.START)
        }
    }

    /**
     * Besides returning the toolbar, this sets the hover view, logo and toolbarTitle fields that
     * titleViewText and other toolbar code rely on.
     */
    override fun findToolbar(): Toolbar? {
        findViewById<View>(R.id.toolbarHoverLayout).also {
            setToolbarHoverView(it)
        }
        logo = findViewById<CircleImageView>(R.id.logoView)
        toolbarTitle = findViewById(R.id.toolbarTitle)
        return findViewById(R.id.toolbarHover)
    }


    override fun titleViewText(title: String) {
        // The platform title is cleared so that only the custom title view shows text.
        toolbar?.title = ""
        toolbarTitle?.text = title
    }


    override fun menuDrawableId(): Int {
        return -1
    }

    override fun initViews() {
        drawer = findViewById(R.id.drawerLayout)
        // The same listener instance is removed in onDestroy.
        drawer?.addDrawerListener(drawerListener)
        initSelectorViews()
    }

    private fun initSelectorViews() {
        findViewById<View>(R.id.cancel).setOnClickListener {
            cancelMultiSelection()
        }
        findViewById<View>(R.id.share).setOnClickListener {
            // Delegates to the shared listener; onSelectorEvent later replaces this click handler
            // with that listener or with null.
            shareListener.onClick(it)
        }
        findViewById<View>(R.id.fav).setOnClickListener {
            EventBus.getDefault().post(SelectorEventAdapter(typeEvent = TypeEvent.FAV))
        }
        findViewById<View>(R.id.menu).setOnClickListener {
            EventBus.getDefault().post(SelectorEventAdapter(typeEvent = TypeEvent.DELETE))
        }
    }

    private fun cancelMultiSelection() {
        // Tells the adapters to leave selection mode before the bar is hidden.
        EventBus.getDefault().post(SelectorEventAdapter(false))
        // The transition must begin before the visibility change so that the hide is animated: the
        // bar slides out toward the top over 200 ms.
        TransitionManager.beginDelayedTransition(
            findViewById(R.id.mainConstraint), Slide(Gravity.TOP)
                .apply {
                    duration = 200
                    addTarget(R.id.selectorView)
                }
        )
        findViewById<View?>(R.id.selectorView)?.isVisible = false
    }

    private fun openMultiSelectDialog() {
        MenuMultiSelectDialog.newInstance().apply {
            withListener(object : ResultListener<Int> {
                override fun onResult(result: Int) {
                    EventBus.getDefault().post(SelectorEventAdapter(typeEvent = TypeEvent.DELETE))
                }
            })
        }.show(supportFragmentManager)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onIncognitoDialogShow(event: EventIncognitoModeDialog) {
        // Removing the sticky event stops the dialog from showing again each time onStart
        // re-registers this subscriber.
        EventBus.getDefault().removeStickyEvent(event)
        val title = getString(R.string.dialog_incognito_title)
        val message = getString(R.string.dialog_incognito_message)
        val buttonText = getString(R.string.dialog_incognito_positive_button)
        // The sub-action posts EventShowTips, and the negative action does nothing beyond the
        // dialog's own dismissal.
        showMessageDialog(title, message, buttonText, cancelable = true,
            layoutViewId = R.layout.dialog_message_sub_message, positiveAction = {
                startActivityForResult(Intent(this, SplashActivity::class.java).apply {
                    // The request code must match the check in onActivityResult.
                    putExtra(SplashActivity.NEED_LOGIN_WITH_INCOGNITO, true)
                }, SplashActivity.NEED_LOGIN_CODE)
            }, negativeAction = {
            }, subAction = {
                EventBus.getDefault().post(EventShowTips())
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the login started by the incognito dialog leads to the
        // sticky post below.
        if (resultCode == Activity.RESULT_OK && requestCode == SplashActivity.NEED_LOGIN_CODE) {
            EventBus.getDefault().postSticky("")
        }
    }

    @Subscribe
    fun onSelectorEvent(event: SelectorEventView) {
        // A null show flag leaves the bar's visibility unchanged; the share state and counter are
        // still updated.
        event.show?.also {
            TransitionManager.beginDelayedTransition(
                findViewById(R.id.mainConstraint), Slide(Gravity.TOP)
                    .apply {
                        duration = 200
                        addTarget(R.id.selectorView)
                    }
            )
            findViewById<View?>(R.id.selectorView)?.isVisible = it
        }
        // When no limit is stored, 5 is used. For example, with count 6 and limit 5, share is
        // dimmed to 0.3 alpha and its click listener is removed; with count 5, it is fully opaque
        // and active.
        val maxCount = MetaStorage.instance?.allData?.maxShareCount ?: 5
        val shareEnable = event.count <= maxCount
        val share = findViewById<View>(R.id.share)
        share.alpha = if (shareEnable) 1f else 0.3f
        share.setOnClickListener(if (shareEnable) shareListener else null)
        val selectorCounter = findViewById<TextView>(R.id.selectorCounter)
        selectorCounter.text = "${event.count}"
    }

    @Subscribe
    fun onToolbarTitleUpdate(event: EventToolbarTitleUpdate) {
        titleViewText(event.title)
    }

    @Subscribe
    fun onAlbumChanged(event: EventChangeAlbum) {
        // Switching album ends any running multi-selection, so the selection never carries over to
        // the new album.
        if (findViewById<View?>(R.id.selectorView)?.isVisible == true) {
            cancelMultiSelection()
        }
    }

    @Subscribe
    fun onCancelSelection(event: CancelMultiSelectEvent) {
        if (findViewById<View?>(R.id.selectorView)?.isVisible == true) {
            cancelMultiSelection()
        }
    }

    override fun onStart() {
        super.onStart()
        // PostManager is registered on every start but unregistered only in onDestroy.
        PostManager.getInstance().register()
        (App.appContext as App).initInternetListener()
        // Registering here delivers any sticky events posted while the activity was stopped, such
        // as the incognito dialog request.
        EventBus.getDefault().register(this)
        findViewById<DrawerLayout>(R.id.drawerLayout)
            ?.setDrawerLockMode(
                if (UserStorage.isIncognito) {
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                } else {
                    DrawerLayout.LOCK_MODE_UNLOCKED
                }
            )
        getAlbumsForUser()
    }

    private fun getAlbumsForUser() {
        // Incognito users get no album fetch; otherwise the fetched albums are posted sticky so
        // fragments created later still receive them.
        if (!UserStorage.isIncognito) {
            enqueue(getClient().getAllUserAlbums(), dialogFullNetworkListener(false, {
                it.success?.albums?.also {
                    EventBus.getDefault().postSticky(EventAlbumsComplete(it))
                }
            }))
        }
    }

    override fun onStop() {
        super.onStop()
        // After this, events posted without sticky are lost until the next start.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the pending-asset work started in onCreate.
        PendingAssetsManager.instance.stop()
        drawer?.removeDrawerListener(drawerListener)
        PostManager.getInstance().unregister()
    }

    override fun openDrawer() {
        if (UserStorage.isIncognito) {
            // Calls the subscriber method directly, so the same incognito dialog appears as when
            // the event is posted.
            onIncognitoDialogShow(EventIncognitoModeDialog())
        } else {
            super.openDrawer()
        }
    }

    override fun onBackPressed() {
        val selectorView = findViewById<View?>(R.id.selectorView)
        // Back first closes an open selection bar, then an open drawer, and only then falls
        // through to the default back handling.
        if (selectorView?.visibility == View.VISIBLE) {
            cancelMultiSelection()
            return
        }
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
}
