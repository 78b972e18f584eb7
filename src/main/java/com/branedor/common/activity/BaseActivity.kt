/*
 * Gives subclass activities a toolbar whose navigation button either goes back or opens the
 * drawer, a title shown in a custom view or on the toolbar, drawer locking, a non-cancellable
 * progress dialog and a toast for sticky message events. initToolbar has to run first: the title
 * and navigation methods do nothing while toolbar is null. showBack, which
 * showBackNavigationButton sets, decides what navigationClick does.
 */
package com.branedor.common.activity

import android.app.Dialog
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.extensions.toast
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the app's activities: the toolbar with its title, logo and hover view, the navigation
 * drawer and a progress dialog.
 */
abstract class BaseActivity : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var toolbarTitle: TextView? = null
    var toolbarHoverView: View? = null
        private set
    var logo: CircleImageView? = null
    var drawer: DrawerLayout? = null
    private var progressDialog: Dialog? = null
    private var showBack = false

    abstract fun initViews()

    abstract fun findToolbar(): Toolbar?

    abstract fun menuDrawableId(): Int

    open fun navArrowRes(): Int? = null

    fun setToolbarHoverView(view: View?) {
        toolbarHoverView = view
    }

    fun initToolbar(showBack: Boolean, toolbar: Toolbar? = findToolbar()) {
        // If no toolbar is given and findToolbar finds none, nothing is changed.
        this.toolbar = toolbar ?: return
        setSupportActionBar(toolbar)
        // When showBack is true and navArrowRes isn't overridden, -1 is passed, so no back icon is
        // set and the current one stays.
        showBackNavigationButton(showBack, false, navArrowRes() ?: -1)
    }

    open fun titleViewText(title: String) {
        // Uses the custom title view if there is one; the toolbar's own title is set only when
        // toolbarTitle is null.
        toolbarTitle?.let { it.text = title } ?: toolbar?.setTitle(title)
    }

    fun titleClickListener(listener: View.OnClickListener) {
        (toolbarTitle ?: toolbar)?.setOnClickListener(listener)
    }

    /** res is the back arrow, menuRes the drawer icon; -1 keeps the toolbar's current icon. */
    fun showBackNavigationButton(showBack: Boolean, hideNavIcon: Boolean, res: Int, menuRes: Int = menuDrawableId()) {
        val toolbar = toolbar ?: return
        this.showBack = showBack
        val icon = if (showBack) res else menuRes
        // hideNavIcon overrides any resource. A -1 icon leaves the current icon, but the click
        // listener below is still replaced.
        when {
            hideNavIcon -> toolbar.navigationIcon = null
            icon != -1 -> toolbar.setNavigationIcon(icon)
        }
        toolbar.setNavigationOnClickListener { navigationClick() }
    }

    open fun navigationClick() {
        if (showBack) onBackPressed() else openDrawer()
    }

    open fun openDrawer() {
        drawer?.openDrawer(GravityCompat.START)
    }

    fun lockDrawer() {
        drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun unlockDrawer() {
        drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    fun showProgressDialog() {
        // Stops a second dialog from stacking on a showing one, and avoids showing one on a
        // finishing activity.
        if (progressDialog?.isShowing == true || isFinishing) return
        progressDialog = Dialog(this).apply {
            setContentView(ProgressBar(context))
            setCancelable(false)
            show()
        }
    }

    /** Shows a posted message as a toast, once, while this activity is subscribed. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun showMessageToast(event: ToastMessageEvent) {
        // Removed before toasting, so a later subscriber registering for this event type doesn't
        // get it replayed.
        EventBus.getDefault().removeStickyEvent(event)
        toast(event.message)
    }

    fun cancelProgressDialog() {
        progressDialog?.dismiss()
        // Clearing the reference lets the next showProgressDialog create a fresh dialog.
        progressDialog = null
    }
}
