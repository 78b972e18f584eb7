/*
 * Abstract base fragment that inflates a subclass layout, passes the view to initViews, and drives
 * the host BaseActivity's toolbar, drawer and progress dialog through open hook methods. In
 * onStart it rebuilds the toolbar from the hooks, locks or unlocks the drawer, and registers with
 * the default EventBus when useEventBus is true. onStop unregisters under the same flag, so that
 * hook must return the same value for both calls. Every activity call goes through baseActivity
 * with ?., so when the host is not a BaseActivity those calls do nothing.
 */
package com.branedor.common.fragments

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.branedor.common.R
import com.branedor.common.activity.BaseActivity
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.EventBus

abstract class BaseFragment : Fragment() {

    /**
     * as? yields null when the fragment is detached or the host activity is of another type.
     */
    protected open val baseActivity: BaseActivity?
        get() = activity as? BaseActivity

    /**
     * toolbarUpdate reads this only when useTitle is true, and applyTitle shows a null title as an
     * empty string.
     */
    abstract var title: String?

    open fun logoRes(): Int {
        // -1 means no logo image. toolbarUpdate then leaves the image as it is, even when useLogo
        // is true.
        return -1
    }

    protected open fun navArrowRes(): Int {
        return R.drawable.ic_back_red
    }

    protected abstract fun getLayoutRes(): Int
    protected abstract fun initViews(view: View)

    protected fun updateTitle(title: String) {
        // The title is stored first so that toolbarUpdate in the next onStart shows it again.
        this.title = title
        applyTitle(title)
    }

    fun initToolbarForFragment(showBack: Boolean, toolbar: Toolbar) {
        baseActivity?.initToolbar(showBack, toolbar)
    }

    fun toolbarTitleColor(color: Int) {
        baseActivity?.toolbarTitle?.setTextColor(
            color
        )
    }

    protected open fun showLogo(): Boolean {
        return false
    }

    fun toolbarLogo(): CircleImageView? {
        return baseActivity?.logo
    }

    fun toolbarBackgroundColor(color: Int) {
        baseActivity?.toolbarHoverView?.setBackgroundResource(color)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (isAdded && isResumed) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    protected open fun useEventBus() = false

    protected fun takeArguments(): Bundle {
        // Creates and attaches an empty Bundle when none is set, so that later writes to the
        // returned Bundle are kept in arguments.
        return arguments ?: Bundle().also {
            arguments = it
        }
    }

    override fun onStart() {
        super.onStart()

        toolbarUpdate()
        // When useSlideLogic is false, the drawer stays in whatever lock state it already had.
        if (useSlideLogic()) {
            if (isDrawerLocked()) {
                baseActivity?.lockDrawer()
            } else {
                baseActivity?.unlockDrawer()
            }
        }
        if (useEventBus()) {
            // EventBus rejects a subscriber class that has no @Subscribe methods, so a subclass
            // returning true here needs at least one.
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (useEventBus()) {
            EventBus.getDefault().unregister(this)
        }
    }

    protected open fun useSlideLogic() = true
    protected open fun isDrawerLocked(): Boolean = false

    open fun toolbarUpdate() {
        // When useToolbar is false nothing is changed, and the toolbar keeps its previous setup.
        if (!useToolbar()) return
        baseActivity?.showBackNavigationButton(shouldShowBackButton(), hideNavIcon(), navArrowRes())
        baseActivity?.supportActionBar?.setDisplayShowTitleEnabled(useTitle())
        if (useTitle()) applyTitle(title)
        // Visibility follows useLogo. The image is set only when logoRes also returns something
        // other than -1.
        toolbarLogo()?.isVisible = useLogo()
        if (useLogo() && logoRes() != -1) {
            toolbarLogo()?.setImageResource(logoRes())
        }
    }

    protected open fun shouldShowBackButton() = false

    protected open fun hideNavIcon() = false

    protected open fun useToolbar() = true

    protected open fun useLogo() = false

    protected open fun useTitle() = true

    protected fun showBackNavigationButton(
        showBack: Boolean,
        hideNavIcon: Boolean,
        res: Int,
        menuRes: Int
    ) {
        baseActivity?.showBackNavigationButton(showBack, hideNavIcon, res, menuRes)
    }

    protected fun showBackNavigationButton(
        showBack: Boolean,
        hideNavIcon: Boolean,
        res: Int
    ) {
        baseActivity?.showBackNavigationButton(showBack, hideNavIcon, res)
    }

    private fun applyTitle(title: String?) {
        // A null title is shown as an empty string.
        baseActivity?.titleViewText(title ?: "")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutRes(), null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs after the view exists, so subclasses can look up their views in the
        // inflated layout.
        initViews(view)
    }

    open fun back() {
        activity?.onBackPressed()
    }

    /**
     * Pops to the back stack entry named after the class's simple name; POP_BACK_STACK_INCLUSIVE
     * removes that entry too. Returns false when nothing was popped.
     */
    protected fun backTo(clazz: Class<*>, inclusive: Boolean = true): Boolean {
        val clazzName = clazz.simpleName
        val fm = parentFragmentManager
        // The pop runs synchronously. A flag of 0 removes only the entries above the named one.
        // The entry matches only if it was added to the back stack with the class's simple name as
        // its name.
        return fm.popBackStackImmediate(clazzName, if (inclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
    }

    fun runOnUIThread(runnable: Runnable) {
        // The handler is bound to the main looper, so the runnable runs on the UI thread even when
        // this is called from a background thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post(runnable)
    }

    protected fun runPostDelay(runnable: Runnable, delayMillis: Long) {
        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has a Looper, such as the main thread. Otherwise the constructor throws.
        val handler = Handler()
        handler.postDelayed(runnable, delayMillis)
    }

    fun showProgressDialog() {
        baseActivity?.showProgressDialog()
    }

    fun cancelProgressDialog() {
        baseActivity?.cancelProgressDialog()
    }

    fun openDrawer() {
        baseActivity?.openDrawer()
    }
}
