/*
 * Runs the camera screen. It inflates the capture controls over a PreviewView and binds camera use
 * cases through the CameraHandler obtained from initInstance. A tap takes a photo, a long press
 * records video with an on-screen countdown, a pinch zooms, and swipes open the drawer or go back.
 * onStart checks permissions and then calls callViewCamera, which records the display id, builds
 * the controls and binds the use cases on a background thread. Album state is read from
 * CurrentAlbumStorage and refreshed by sticky EventBus events, and onDestroyView shuts down the
 * handler's executors and unregisters the display and orientation listeners.
 */
package com.branedor.camera.camera.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener
import android.view.Surface
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.branedor.camera.R
import com.branedor.camera.bus.DeleteAlbumCamera
import com.branedor.camera.bus.EventAlbumUpdated
import com.branedor.camera.bus.EventChangeAlbum
import com.branedor.camera.bus.EventIncognitoModeDialog
import com.branedor.camera.camera.fragments.CameraHandler.Companion.FlashModeEnum
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.ui.dialogs.CreateAlbumDialog
import com.branedor.camera.ui.dialogs.MenuAlbumDialog
import com.branedor.camera.ui.tips.Tips
import com.branedor.camera.utils.Analytics
import com.branedor.camera.utils.checkPermissions
import com.branedor.common.extensions.animatedNavigate
import com.branedor.common.fragments.BaseFragment
import com.branedor.common.utils.OnSwipeTouchListener
import com.branedor.common.utils.ResultListener
import com.branedor.common.utils.Utils
import com.branedor.common.utils.toString
import com.elconfidencial.bubbleshowcase.BubbleShowCase
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener
import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CameraFragment : BaseFragment() {

    /**
     * Reassigned on every updateCameraUi because the controls are re-inflated; shows the album
     * cover or the last captured file, and a tap calls back().
     */
    var imagePreview: CircleImageView? = null
    var captureButton: ImageButton? = null
    var viewFinder: PreviewView? = null
    private var controls: View? = null
    var switchCameraView: ImageView? = null
    private var sideMenu: ImageView? = null

    private var flash: ImageButton? = null
    var timerTextView: TextView? = null
    private var timerLayout: View? = null
    /**
     * Created lazily by getTimer and set back to null in stopTracker, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private var timer: Timer? = null
    private var task: TimerTask? = null
    private var albumInternal: AlbumEntity? = null
    /**
     * Set by the long-press listener and cleared by stopVideoRecord; it makes stopVideoRecord do
     * nothing on a release that did not start a recording.
     */
    var isCaptureButtonLongPressed = false
    /**
     * Wall-clock millis when recording started; the timer task subtracts it from the current time
     * to get elapsed time.
     */
    var timeStart: Long = 0
    /**
     * A left swipe clears this, so the back callback passes the press on instead of calling
     * finishAffinity.
     */
    var askIfNeeded = true
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Set to false just before each navigation to another screen.
     */
    private var needAnim = true
    private val args: CameraFragmentArgs by navArgs()
    var container: ConstraintLayout? = null
    override var title: String? = ""
    /**
     * Most recent captured file; while it is non-null, applyPreview shows it instead of the album
     * image, and an album change resets it.
     */
    var lastFile: File? = null
    /**
     * Holds the state shared with the capture code: lens, flash mode, use cases, camera and
     * display id.
     */
    val handler: CameraHandler = CameraHandler.initInstance()
    override fun getLayoutRes(): Int = R.layout.fragment_camera
    override fun hideNavIcon(): Boolean = true
    override fun useEventBus(): Boolean = true
    override fun initViews(view: View) {}
    override fun showLogo(): Boolean = true

    /**
     * Lazy because requireContext only works once the fragment is attached; it is first used in
     * onViewCreated.
     */
    private val displayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }
    private val displayListener = object : DisplayManager.DisplayListener {

        override fun onDisplayAdded(displayId: Int) = Unit

        override fun onDisplayRemoved(displayId: Int) = Unit

        // Reacts only to the display the preview sits on (handler.displayId, set in
        // callViewCamera), and the elvis returns Unit when the view is already gone.
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            if (displayId == handler.displayId) {
                handler.imageCapture?.targetRotation = view.display.rotation
            }
        } ?: Unit
    }

    /**
     * Steps to the next FlashModeEnum in declaration order and wraps. With three values and the
     * current ordinal 2, newValue 3 is above 2 and becomes 0. If the current mode matches no
     * value, the ordinal defaults to 0 and the next mode is index 1. The icon and the live
     * imageCapture mode are then updated together.
     */
    private val flashListener = View.OnClickListener {
        val currentMode = FlashModeEnum.values().find { it.intMode == handler.flashMode.intMode }
        var newValue = (currentMode?.ordinal ?: 0) + 1
        if (newValue > FlashModeEnum.values().size - 1) {
            newValue = 0
        }

        handler.flashMode = FlashModeEnum.values()[newValue]
        (it as ImageButton).setImageResource(handler.flashMode.intResId)
        handler.imageCapture?.flashMode = handler.flashMode.intMode
    }

    /**
     * Toggles the lens, and the icon always shows the lens the next tap switches to. The button is
     * disabled and tinted gray until bindCameraUseCases calls back, so a second tap cannot start
     * another rebind while one is running.
     */
    private val switchCameraListener = View.OnClickListener {
        handler.apply {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                (it as ImageView).setImageResource(R.drawable.ic_camera_front)
                CameraSelector.LENS_FACING_BACK
            } else {
                (it as ImageView).setImageResource(R.drawable.ic_camera_back)
                CameraSelector.LENS_FACING_FRONT
            }
            switchCameraView?.isEnabled = false
            switchCameraView?.imageTintList = ColorStateList.valueOf(Color.DKGRAY)
            bindCameraUseCases(viewFinder, this@CameraFragment) {
                switchCameraView?.imageTintList = null
                switchCameraView?.isEnabled = true
            }
        }
    }

    /**
     * Reads the storage again on every call and caches the result in albumInternal, so callers see
     * an album chosen elsewhere.
     */
    fun getAlbumInternal(): AlbumEntity? {
        albumInternal = CurrentAlbumStorage.instance?.allData
        return albumInternal
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        // A navigation argument can request that the drawer opens as soon as the screen is
        // created.
        if (args.openMenu) {
            baseActivity?.openDrawer()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // In simple-return mode the album menu is not inflated, so the menu item below cannot be
        // selected.
        if (!args.isSimpleReturn) {
            inflater.inflate(R.menu.menu_album_white, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu) {
            openMenuDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dispatches on the menu item id returned by the dialog; ids it does not match are ignored.
     */
    private fun openMenuDialog() {
        MenuAlbumDialog.newInstance(false).apply {
            withListener(object : ResultListener<Int> {
                override fun onResult(result: Int) {
                    result.let {
                        when (it) {
                            R.id.info -> {
                                // Album info opens only when a current album exists.
                                CurrentAlbumStorage.instance?.allData?.let { album -> openAlbumInfo(album) }
                            }
                            R.id.createAlbum -> CreateAlbumDialog.newInstance().show(parentFragmentManager)
                            R.id.bubble -> showHelpTips()
                            R.id.userProfile -> {
                                needAnim = false
                                UserStorage.instance?.allData?.let { userEntity ->
                                    findNavController().animatedNavigate(CameraFragmentDirections.actionCameraFragmentToUserFragment(userEntity))
                                }
                            }
                            R.id.about -> {
                                needAnim = false
                                findNavController().animatedNavigate(CameraFragmentDirections.actionCameraFragmentToAboutFragment())
                            }
                        }
                    }
                }
            })
        }.show(parentFragmentManager)
    }

    /**
     * When the tips are skipped, or the last tip of the sequence is passed, a create-album dialog
     * is offered if no album is selected and the fragment is resumed.
     */
    private val skipListener = object : BubbleShowCaseListener() {

        override fun onSkip() {
            super.onSkip()
            if (CurrentAlbumStorage.instance?.allData == null && isResumed) {
                CreateAlbumDialog.newInstance().show(parentFragmentManager, "")
            }
        }

        override fun onNextAction(bubbleShowCase: BubbleShowCase) {
            super.onNextAction(bubbleShowCase)
            if (bubbleShowCase.isLastOfSequence && CurrentAlbumStorage.instance?.allData == null && isResumed) {
                CreateAlbumDialog.newInstance().show(parentFragmentManager, "")
            }
        }
    }

    /**
     * Builds a four-step tip sequence. The `!!` on the target views throws if the controls or
     * toolbar logo are missing, and the catch only prints the exception, so no tips appear. The
     * last step uses the toolbar logo and passes no skipListener.
     */
    private fun showHelpTips() {
        try {
            BubbleShowCaseSequence().addShowCase(
                Tips.generateCase(
                    requireActivity(),
                    "Camera",
                    getString(R.string.help_camera_1),
                    targetView = sideMenu!!,
                    listener = skipListener
                )
            ).addShowCase(
                Tips.generateCase(
                    requireActivity(),
                    "Camera",
                    getString(R.string.help_camera_2),
                    targetView = captureButton!!,
                    listener = skipListener
                )
            ).addShowCase(
                Tips.generateCase(
                    requireActivity(),
                    "Album",
                    getString(R.string.help_camera_3),
                    targetView = switchCameraView!!,
                    listener = skipListener
                )
            ).addShowCase(
                Tips.generateCase(
                    requireActivity(),
                    "Menu",
                    getString(R.string.help_camera_4),
                    "GOT IT",
                    toolbarLogo()!!
                )
            ).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reloads the album by externalId on the io scheduler, then on the main thread stores it as
     * the current album and navigates to its details. Errors are only printed, and nothing happens
     * when there is no database client.
     */
    private fun openAlbumInfo(album: AlbumEntity) {
        DatabaseProvider.client()?.getAlbumByIdRx(album.externalId)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                needAnim = false
                CurrentAlbumStorage.instance?.also { storage ->
                    storage.saveData(it)
                }
                findNavController().animatedNavigate(CameraFragmentDirections.actionCameraFragmentToAlbumDetailsFragment())
            }, { it.printStackTrace() })
    }

    /**
     * The back arrow is shown when either navigation argument asks for it.
     */
    override fun shouldShowBackButton(): Boolean = args.useBack || args.isSimpleReturn

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbarTitleColor(Color.WHITE)
        // In simple-return mode the title stays empty even when an album is selected.
        title = if (!args.isSimpleReturn) getAlbumInternal()?.name else ""
        toolbarBackgroundColor(R.color.gray76_alpha)
        container = view as ConstraintLayout
        viewFinder = container?.findViewById(R.id.view_finder)

        // Passing a null Handler delivers display callbacks on the looper of the calling thread,
        // here the main thread.
        displayManager.registerDisplayListener(displayListener, null)

        // Keep the capture rotation in sync with the device orientation
        orientationEventListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // Maps sensor degrees to the opposite Surface rotation so captures come out
                // upright. For example, 90° gives ROTATION_270, and 350° or ORIENTATION_UNKNOWN
                // (-1, device lying flat) falls to ROTATION_0.
                val rotation = when (orientation) {
                    in 45..134 -> Surface.ROTATION_270
                    in 135..224 -> Surface.ROTATION_180
                    in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                handler.imageCapture?.targetRotation = rotation
                // Both photo and video use cases get the same rotation; either may still be null
                // before binding.
                handler.vCapture?.targetRotation = rotation
            }
        }.also {
            it.enable()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop so callbacks do not pile up across restarts.
        // If no close prompt is needed, the callback disables and removes itself and re-dispatches
        // the press so the next handler processes it. Otherwise finishAffinity closes the task's
        // activities.
        backCallback =
            requireActivity().onBackPressedDispatcher.addCallback {
                if (!askIfNeeded || args.isSimpleReturn || MetaStorage.allData?.showCloseDialogForCamera != true) {
                    isEnabled = false
                    remove()
                    activity?.onBackPressedDispatcher?.onBackPressed()
                } else {
                    activity?.finishAffinity()
                }
            }

        // Camera setup starts only after this callback runs, which checkPermissions triggers.
        checkPermissions(arrayListOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) { callViewCamera() }

        // Outside incognito mode, having no current album prompts album creation whenever the
        // screen starts.
        if (CurrentAlbumStorage.instance?.allData == null && !UserStorage.isIncognito) {
            CreateAlbumDialog.newInstance().show(parentFragmentManager, "")
        }
    }

    fun callViewCamera() {
        // Posting waits until the PreviewView is attached, so its display is available. If the
        // display is still null, no camera or touch handling is set up.
        viewFinder?.post {
            // Keep track of the display in which this view is attached
            viewFinder?.display?.let { display ->
                handler.displayId = display.displayId
                // Initialize UI controls like button and labels
                updateCameraUi()
                // Set up the camera and its use cases
                Thread {
                    // Binding runs on a new plain thread, not on the main thread.
                    handler.bindCameraUseCases(viewFinder, this@CameraFragment)
                }.start()

                viewFinder?.setOnTouchListener(object : OnSwipeTouchListener(viewFinder!!.context) {

                    // Each event goes to both the swipe logic and the pinch detector, but only the
                    // swipe result decides whether the event is consumed.
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        val handled = super.onTouch(v, event)
                        scaleGestureDetector.onTouchEvent(event)
                        return handled
                    }

                    override fun onSwipeRight() {
                        super.onSwipeRight()
                        openDrawer()
                        Analytics.logEvent("my_albums", arrayOf("gesture" to "swipe"))
                    }

                    override fun onSwipeLeft() {
                        super.onSwipeLeft()
                        // Clearing askIfNeeded first makes the back callback skip the close prompt
                        // for this swipe.
                        askIfNeeded = false
                        back()
                    }
                })
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart.
        backCallback?.remove()
    }

    override fun onResume() {
        super.onResume()
        // The normal mode shows the albums menu icon, and simple-return mode shows a back arrow.
        if (!args.isSimpleReturn) {
            showBackNavigationButton(false, true, R.drawable.ic_back_white, R.drawable.ic_menu_albums_grey)
        } else {
            showBackNavigationButton(true, false, R.drawable.ic_back_white)
        }
    }

    override fun isDrawerLocked(): Boolean = args.isSimpleReturn

    /**
     * Controls are rebuilt, but the camera binding is left as it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-inflate the camera controls for the new configuration
        updateCameraUi()
    }

    fun updateCameraUi() {
        // The old controls are removed first, or every rebuild would stack another copy.
        container?.findViewById<ConstraintLayout>(R.id.camera_ui_container)?.also { container?.removeView(it) }

        // With a root given, View.inflate attaches the layout and returns the root, so controls is
        // the fragment's container and the lookups below search the whole layout.
        controls = View.inflate(requireContext(), R.layout.camera_ui_container, container)
        imagePreview = controls?.findViewById(R.id.imagePreview)
        imagePreview?.setOnClickListener {
            back()
        }
        applyPreview()
        timerTextView = controls?.findViewById(R.id.timer)
        timerLayout = controls?.findViewById(R.id.timerLayout)
        flash = controls?.findViewById(R.id.flashMode)
        flash?.setOnClickListener(flashListener)
        captureButton = controls?.findViewById(R.id.camera_capture_button)
        // A long press starts video recording; captureTouchListener stops it on release.
        captureButton?.setOnLongClickListener(captureHoldListener)
        captureButton?.setOnTouchListener(captureTouchListener)
        // Incognito mode posts a sticky event instead of capturing. With no album, the create
        // dialog opens. Otherwise storage permission is confirmed before takePicture.
        captureButton?.setOnClickListener {
            if (UserStorage.isIncognito) {
                EventBus.getDefault().postSticky(EventIncognitoModeDialog())
                return@setOnClickListener
            }
            if (getAlbumInternal() == null) {
                CreateAlbumDialog.newInstance().show(parentFragmentManager, "")
            } else {
                checkPermissions(arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    takePicture(getAlbumInternal()!!)
                }
            }
        }

        sideMenu = controls?.findViewById(R.id.sideMenu)
        sideMenu?.setOnClickListener {
            openDrawer()
            Analytics.logEvent("my_albums", arrayOf("gesture" to "click_icon"))
        }
        switchCameraView = controls?.findViewById(R.id.camera_switch_button)
        switchCameraView?.setOnClickListener(switchCameraListener)
        // Same rule as switchCameraListener: the icon shows the opposite lens.
        if (handler.lensFacing == CameraSelector.LENS_FACING_FRONT) {
            switchCameraView?.setImageResource(R.drawable.ic_camera_back)
        } else {
            switchCameraView?.setImageResource(R.drawable.ic_camera_front)
        }
        updateLogo()
        // Runs on every rebuild, but the tips appear only while the one-shot meta flag is set.
        checkUserTipsShow()
    }

    private fun applyPreview() {
        // Nothing loads when there is no current album, and the previous image stays in place.
        CurrentAlbumStorage.instance?.allData?.also {
            val picasso = Picasso.get()
            (if (lastFile == null) picasso.load(it.image) else picasso.load(lastFile!!))
                .placeholder(R.drawable.ic_cover)
                .error(R.drawable.ic_cover)
                .into(imagePreview)
        }
    }

    private fun checkUserTipsShow() {
        // The flag is cleared in the same saved update that shows the tips, so they appear only
        // once per request.
        MetaStorage.instance?.changeAndSaveData { oldData ->
            if (oldData.forceCameraHelp) {
                oldData.forceCameraHelp = false
                showHelpTips()
            }
            oldData
        }
    }

    /**
     * In simple-return mode the capture's completion goes back on the UI thread. The shutter turns
     * red until finalSplash restores it. The last lambda receives the saved file.
     */
    fun takePicture(albumInternal: AlbumEntity) {
        val complete = if (args.isSimpleReturn) {
            { runOnUIThread { back() } }
        } else {
            null
        }

        captureButton?.setBackgroundResource(R.drawable.ic_shut_red)
        handler.takePicture(albumInternal, complete, getCompleteFunc()) { file ->
            Handler(Looper.getMainLooper()).post {
                imagePreview?.let {
                    lastFile = file
                    Glide.with(it).load(file).into(it)
                    // Grows the thumbnail from 80% to full size around its center over 500 ms, and
                    // fillAfter keeps the final size.
                    ScaleAnimation(
                        0.8f,
                        1f,
                        0.8f,
                        1f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f
                    ).also { ani ->
                        ani.duration = 500
                        ani.fillAfter = true
                        it.startAnimation(ani)
                    }
                }
            }
        }
    }

    /**
     * Cached so every capture gets the same lambda; onDestroyView clears it.
     */
    private var completeFunc: (() -> Unit)? = null
    private fun getCompleteFunc(): (() -> Unit)? {
        if (completeFunc == null) {
            completeFunc = {
                makeSplash()
            }
        }
        return completeFunc
    }

    private fun makeSplash() {
        finalSplash()
    }

    override fun useLogo(): Boolean = !args.isSimpleReturn

    /**
     * Sticky, so an album change posted while the fragment was not registered is still delivered
     * when it registers.
     */
    @Subscribe(sticky = true, priority = 998)
    fun onAlbumChanged(event: EventChangeAlbum) {
        albumInternal = CurrentAlbumStorage.instance?.allData
        updateTitle(if (!args.isSimpleReturn) getAlbumInternal()?.name ?: "" else "")
        updateLogo()
        // Dropping lastFile makes the preview show the new album's image instead of a photo from
        // the old album.
        lastFile = null
        applyPreview()
    }

    @Subscribe(sticky = true)
    fun onAlbumUpdated(event: EventAlbumUpdated) {
        updateLogo()
        applyPreview()
    }

    /**
     * Shows the current album image on the toolbar logo, or the default cover when there is no
     * album. Tapping the logo or the title goes back.
     */
    private fun updateLogo() {
        toolbarLogo()?.also {
            it.setOnClickListener(toolbarClickListener)
            val picasso = Picasso.get()
            if (getAlbumInternal() != null) {
                picasso.load(getAlbumInternal()?.image)
                    .placeholder(R.drawable.ic_cover)
                    .error(R.drawable.ic_cover)
                    .into(it)
            } else {
                Picasso
                    .get()
                    .load(R.drawable.ic_cover)
                    .into(it)
            }
        }
        baseActivity?.titleClickListener(toolbarClickListener)
    }

    private val toolbarClickListener = View.OnClickListener {
        back()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAlbumDelete(event: DeleteAlbumCamera) {
        // Removing the sticky event stops it from being delivered again the next time the fragment
        // registers.
        EventBus.getDefault().removeStickyEvent(event)
        updateTitle("")
        // Clears the logo to plain white instead of loading the default cover.
        toolbarLogo()?.setImageResource(R.color.white)
    }

    /**
     * Recording starts only when RECORD_AUDIO is already granted. Otherwise permissions are
     * requested, and if the first entry passed back is RECORD_AUDIO the camera is set up again,
     * but no recording starts. The listener always returns true, so the long press is consumed.
     */
    private val captureHoldListener = View.OnLongClickListener {
        val startRecord = {
            handler.videoCapture(getAlbumInternal()!!)
            startTracker()
        }
        if (getAlbumInternal() == null) {
            CreateAlbumDialog.newInstance().show(parentFragmentManager, "")
        } else {
            isCaptureButtonLongPressed = true
            if (isCaptureButtonLongPressed) {
                if (Utils.isPermissionGranted(it.context, Manifest.permission.RECORD_AUDIO)) {
                    startRecord()
                } else {
                    checkPermissions(arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                    ) { permissions ->
                        if (permissions.getOrNull(0).equals(Manifest.permission.RECORD_AUDIO)) {
                            callViewCamera()
                        }
                    }
                }
            }
        }
        true
    }

    @SuppressLint("ClickableViewAccessibility")
    private val captureTouchListener = object : View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // A release stops any recording and returns false, so the view's own onTouchEvent
            // still handles it and a short tap still reaches the click listener. All other events
            // go straight to the view so that press and long-press detection keep working.
            if (event.action == MotionEvent.ACTION_UP) {
                stopVideoRecord()
                return false
            }
            return v.onTouchEvent(event)
        }
    }

    /**
     * Restores the normal shutter icon. On API 23+, where View.foreground exists, it darkens the
     * container 150 ms later and clears it after another 100 ms, a short flash that marks the
     * capture.
     */
    private fun finalSplash() {
        Handler(Looper.getMainLooper()).post {
            captureButton?.setBackgroundResource(R.drawable.ic_shut)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container?.postDelayed(
                    {
                        container?.foreground = ColorDrawable(resources.getColor(R.color.black_alpha_80))
                        container?.postDelayed(
                            {
                                container?.foreground = null
                            },
                            100
                        )
                    },
                    150
                )
            }
        }
    }

    /**
     * Lazy, so it is built on the first touch, after the listener below has been initialized.
     */
    private val scaleGestureDetector: ScaleGestureDetector by lazy {
        ScaleGestureDetector(context, listener)
    }
    val listener: SimpleOnScaleGestureListener = object : SimpleOnScaleGestureListener() {
        // Scales the current ratio by the gesture factor. For example, ratio 2.0 and factor 1.1
        // request 2.2. With no zoom state the current ratio is 0, and the request is 0.
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val zoomState = handler.camera?.cameraInfo?.zoomState?.value
            val currentZoomRatio: Float = zoomState?.zoomRatio ?: 0f
            val delta = detector.scaleFactor
            handler.camera?.cameraControl?.setZoomRatio(currentZoomRatio * delta)
            return true
        }
    }

    private fun getTimer(): Timer? {
        if (timer == null) {
            timer = Timer()
        }
        return timer
    }

    /**
     * Each call builds a new task. Each run computes elapsed time against the limit, which is
     * maxVideoLength seconds or 15 s (15000 ms) by default, and stops recording once the limit is
     * reached. For example, 4300 ms elapsed leaves 10700 ms, formatted with the pattern mm:ss as
     * 00:10. UI work is posted with runOnUIThread because the task runs on the Timer's thread.
     */
    private fun getTask(): TimerTask {
        task = object : TimerTask() {
            override fun run() {
                val diff = System.currentTimeMillis() - timeStart
                val max = (MetaStorage.instance?.allData?.maxVideoLength ?: 15) * 1000
                Log.d("!!!", diff.toString())
                if (diff >= max) {
                    runOnUIThread {
                        stopVideoRecord()
                    }
                }
                val remaining = Date(max - diff).toString("mm:ss")
                runOnUIThread { timerTextView?.text = remaining }
            }
        }
        return task!!
    }

    /**
     * Hides the flash and switch buttons and detaches their listeners so neither changes during
     * recording, then ticks the countdown every 100 ms starting at once.
     */
    fun startTracker() {
        flash?.visibility = View.INVISIBLE
        switchCameraView?.visibility = View.INVISIBLE
        flash?.setOnClickListener(null)
        switchCameraView?.setOnClickListener(null)
        timeStart = System.currentTimeMillis()
        timerLayout?.isVisible = true
        getTimer()?.schedule(getTask(), 0, 100)
    }

    /**
     * Undoes startTracker. The cancelled timer is dropped so the next recording gets a new one.
     */
    private fun stopTracker() {
        flash?.visibility = View.VISIBLE
        switchCameraView?.visibility = View.VISIBLE
        flash?.setOnClickListener(flashListener)
        switchCameraView?.setOnClickListener(switchCameraListener)
        timerLayout?.isVisible = false
        getTimer()?.cancel()
        timer = null
    }

    fun stopVideoRecord() {
        // Guarded by the flag, so the several callers (finger release, the timer hitting the
        // limit) stop the recording only once.
        if (isCaptureButtonLongPressed) {
            isCaptureButtonLongPressed = false
            stopTracker()
            handler.vCapture?.stopRecording()
            finalSplash()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        completeFunc = null
        // Shuts down the handler's executors and unregisters the display and orientation listeners
        // set up in onViewCreated.
        handler.cameraExecutor.shutdown()
        handler.videoExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
        orientationEventListener?.disable()
        orientationEventListener = null
    }

    /**
     * Assigned and enabled in onViewCreated; disabled and cleared in onDestroyView.
     */
    private var orientationEventListener: OrientationEventListener? = null
}
