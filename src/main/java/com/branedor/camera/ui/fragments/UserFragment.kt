/*
 * Shows a participant's profile from the navigation argument and, when that participant is the
 * stored signed-in user, lets them edit their name and cover picture, share an invite and log out.
 * An edit-mode flag is set from the menu, a tap on the name or a tap on the cover, and changeMode
 * keeps field visibility, the title and the Done/Edit menu items in step with it. A new cover
 * comes either from the EasyImage chooser through onActivityResult or from the in-app camera
 * screen through a sticky EventSimplePhotoComplete. Both routes start the crop screen, whose
 * result fills `file`, the pending picture that onResume shows, updateUser uploads and setEditMode
 * discards. A back callback registered in onStart and removed in onStop keeps the back key from
 * leaving the screen while editing.
 */
package com.branedor.camera.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.net.toFile
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.bumptech.glide.Glide
import com.branedor.camera.R
import com.branedor.camera.bus.EventSimplePhotoComplete
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.requests.NotificationFcmRequest
import com.branedor.camera.utils.Analytics
import com.branedor.camera.utils.checkPermissions
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.extensions.animatedNavigate
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.fragments.BaseFragment
import com.branedor.common.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pl.aprilapps.easyphotopicker.ChooserType
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

class UserFragment : BaseFragment() {

    /**
     * args.user is the profile shown; ownership is decided by comparing its id with the stored
     * user's id.
     */
    private val args: UserFragmentArgs by navArgs()
    private var easyImage: EasyImage? = null
    /**
     * Pending cover picture: non-null counts as an unsaved change in hasChanges and is loaded
     * instead of the user's stored image.
     */
    private var file: File? = null
    private var backCallback: OnBackPressedCallback? = null
    override var title: String? = "Participant profile"
    override fun isDrawerLocked(): Boolean = true
    override fun shouldShowBackButton(): Boolean = true
    override fun hideNavIcon(): Boolean = false
    override fun navArrowRes(): Int = R.drawable.ic_back_red

    @JvmField
    var isEditMode: Boolean = false

    /**
     * Clears the pending picture both on entering and on leaving edit mode, so cancelling drops a
     * chosen picture; changeMode uses requireView, so this needs the view to exist.
     */
    fun setEditMode(value: Boolean) {
        isEditMode = value
        file = null
        changeMode()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_user

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (isOwnerUser()) {
            inflater.inflate(R.menu.menu_edit, menu)
        } else {
            inflater.inflate(R.menu.menu_empty, menu)
        }
    }

    /**
     * With no stored user the left side is null, so the profile counts as owned only if
     * args.user.id is null as well.
     */
    private fun isOwnerUser() = UserStorage.instance?.allData?.id == args.user.id

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides the placeholder item for the owner and shows it to everyone else.
        menu.findItem(R.id.empty)?.isVisible = !isOwnerUser()
        // Re-applied here so the Done and Edit items match the flag each time the menu is
        // prepared.
        changeMode()
    }

    private val editListener = View.OnClickListener {
        if (isOwnerUser()) {
            setEditMode(true)
        }
    }


    override fun initViews(view: View) {
        showBackNavigationButton(true, false, R.drawable.ic_back_red)
        toolbarTitleColor(Color.BLACK)
        toolbarBackgroundColor(R.color.transparent)
        applyData(view)
        // The builder is kept in a field because onActivityResult must hand the result to the same
        // EasyImage instance.
        view.findViewById<ImageView>(R.id.coverGallery).setOnClickListener {
            if (!isEditMode) return@setOnClickListener
            easyImage = EasyImage.Builder(it.context)
                // Will appear as a system chooser title
                .setChooserTitle("Choose photo using")
                // Will tell chooser that it should show camera or gallery apps
                .setChooserType(ChooserType.CAMERA_AND_GALLERY)
                // Setting to true will cause taken pictures to show up in the device's gallery
                .setCopyImagesToPublicGalleryFolder(false)
                // Sets the name for images stored if setCopyImagesToPublicGalleryFolder = true
                .setFolderName("Photobook")
                // Sets whether you want to allow multiple picking
                .allowMultiple(false)
                .build()
            easyImage?.openGallery(this)

        }

        // In view mode a cover tap enters edit mode for the owner only; in edit mode it does
        // nothing, as the camera and gallery icons take over.
        view.findViewById<ImageView>(R.id.cover).setOnClickListener {
            if (!isEditMode) {
                editListener.onClick(it)
            }
        }

        view.findViewById<ImageView>(R.id.coverCamera).setOnClickListener {
            if (!isEditMode) return@setOnClickListener
            // The camera screen returns its picture as a sticky EventSimplePhotoComplete, handled
            // in onSimplePhoto.
            checkPermissions(Manifest.permission.CAMERA, {
                findNavController().animatedNavigate(
                    UserFragmentDirections.actionUserFragmentToCameraFragment().setIsSimpleReturn(true)
                )
            })
        }

        if (isOwnerUser()) {
            view.findViewById<TextView>(R.id.userName).setOnClickListener(editListener)
        }

        view.findViewById<View>(R.id.logoutLine).visibility = if (isOwnerUser()) View.VISIBLE else View.GONE

        view.findViewById<View>(R.id.inviteToAppLine).visibility =  if(isOwnerUser()) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.inviteToApp).visibility = if(isOwnerUser()) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.inviteToApp).setOnClickListener {
            // The id falls back to an empty string when no user is stored.
            Analytics.logEvent("invite_app", arrayOf("user_id_invite" to (UserStorage.instance?.allData?.id ?: "")), true)
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "http://applink.example/photobook")
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }

        view.findViewById<LinearLayout>(R.id.logout).visibility = if (isOwnerUser()) View.VISIBLE else View.GONE
        view.findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            // Logging out happens only through the dialog's positive action.
            activity?.showMessageDialog(getString(R.string.logout_from_branedor), getString(R.string.are_you_sure), getString(R.string.logout), getString(R.string.cancel), true, positiveAction = {
                logoutUser()
            })
        }
    }

    /**
     * Unsubscribes this device from notifications by its UUID; local data is wiped only after that
     * request succeeds.
     */
    fun logoutUser() {
        val call = getClient()?.unsubscribeNotification(NotificationFcmRequest(null, Utils.getUUID(requireContext())))
        enqueue(call, dialogNetworkListener {
            CurrentAlbumStorage.instance?.removeAll()
            TokenStorage.instance?.removeAll()
            UserStorage.instance?.removeAll()
            // The device uuid survives clearing the meta storage
            val uuid = MetaStorage.instance?.allData?.uuid
            // The uuid was read above before this clear, so changeAndSaveData can write it back
            // into the emptied data.
            MetaStorage.instance?.removeAll()
            MetaStorage.instance?.changeAndSaveData {
                it.uuid = uuid
                it
            }
            // clearAllTables runs on a worker thread, as Room requires, and the restart is posted
            // back to the UI thread afterwards.
            Thread {
                DatabaseProvider.db.clearAllTables()
                activity?.runOnUiThread {
                    Utils.restartApplication(requireActivity())
                }
            }.start()
        })
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled crop leaves `file` unchanged, so on the chooser route it still holds the
        // uncropped picture set before the crop began.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                file = result.uri.toFile()
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error.printStackTrace()
            }
        } else {
            // Other request codes are handed to EasyImage only if the chooser was opened from this
            // fragment instance.
            if (easyImage != null) {
                easyImage?.handleActivityResult(requestCode, resultCode, data, requireActivity(), object: DefaultCallback() {
                    override fun onMediaFilesPicked(imageFiles: Array<out MediaFile>, source: MediaSource) {
                        // Only one file can come back since allowMultiple is false; first() would
                        // throw on an empty array.
                        val mediaFile = imageFiles.first()
                        file = File(mediaFile.file.absolutePath)
                        // Starting the crop with this fragment sends its result back to this
                        // onActivityResult.
                        CropImage.activity(file?.let { Uri.fromFile(it) })
                            .start(context!!, this@UserFragment)
                    }

                })
            }


        }
    }

    override fun useEventBus(): Boolean = true

    override fun onStart() {
        super.onStart()
        // The centred title gravity is reset to START in onStop.
        baseActivity?.toolbarTitle?.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        if (args.user.id == UserStorage.instance?.allData?.id) {
            updateTitle("My Profile")
        }
        changeMode()
        // A fresh callback is added on each start because onStop removes the previous one.
        addBackListener()
    }
    override fun onStop() {
        baseActivity?.toolbarTitle?.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        super.onStop()
        backCallback?.remove()
    }

    private fun addBackListener() {
        backCallback =
            requireActivity().onBackPressedDispatcher.addCallback {
                if (isEditMode) {
                    if (hasChanges()) {
                        activity?.showMessageDialog(getString(R.string.changes_not_saved),
                            getString(R.string.discard_changes),
                            getString(R.string.discard),
                            getString(R.string.cancel),
                            true,
                            positiveAction = {
                                setEditMode(false)
                            })
                    } else {
                        setEditMode(false)
                    }
                } else {
                    // Removing itself before re-dispatching lets the next callback or the
                    // activity's default handle the press; left enabled, it would receive the
                    // press again. It stays removed until the next onStart.
                    this.isEnabled = false
                    this.remove()
                    this@UserFragment.activity?.onBackPressedDispatcher?.onBackPressed()
                }
            }
    }

    /**
     * A pending picture always counts as a change; otherwise the field is compared with the stored
     * name, so stored "Ann" against a typed "Ann " reports true.
     */
    fun hasChanges(): Boolean {
        return if (file != null) true else
            UserStorage.instance?.allData?.name != requireView().findViewById<TextInputEditText>(R.id.userNameEdit).text.toString()
    }

    @SuppressLint("CheckResult")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onSimplePhoto(event: EventSimplePhotoComplete) {

        // Removing the sticky event stops it being delivered again the next time this fragment
        // registers with the bus.
        EventBus.getDefault().removeStickyEvent(event)
        // The chosen picture is kept even if the crop is later cancelled.
        file = File(event.assetItem.path)
        CropImage.activity(file?.let { Uri.fromFile(it) })
            .start(requireContext(), this)

    }

    override fun onResume() {
        super.onResume()
        // The owner's profile is read from storage rather than the argument so that saved edits
        // appear; the !! throws if no user is stored at that point.
        val user = if (args.user.id == UserStorage.instance?.allData?.id)
            UserStorage.instance?.allData!!
        else
            args.user

        // `file` takes priority so a picture coming back from cropping is shown before it is
        // saved.
        Glide.with(this)
            .load(file ?: user.image)
            .placeholder(R.drawable.ic_cover)
            .into(requireView().findViewById<ImageView>(R.id.cover))
    }

    /**
     * initViews passes its view in explicitly; the default `view` is used when called after
     * updateUser succeeds.
     */
    private fun applyData(mView: View? = view) {
        val user = if (args.user.id == UserStorage.instance?.allData?.id)
            UserStorage.instance?.allData!!
        else
            args.user
        // Both the edit field and the read-only label get the name, so entering edit mode starts
        // from the current value.
        mView?.findViewById<TextInputEditText>(R.id.userNameEdit)?.setText(user.name)
        mView?.findViewById<TextView>(R.id.userName)?.text = user.name

        Glide.with(this)
            .load(file ?: user.image)
            .placeholder(R.drawable.ic_cover)
            .into(mView?.findViewById<ImageView>(R.id.cover)!!)
    }

    private fun changeMode() {
        requireView().findViewById<TextView>(R.id.userName)?.isVisible = !isEditMode
        requireView().findViewById<TextInputLayout>(R.id.userNameLayout)?.isVisible = isEditMode
        requireView().findViewById<ImageView>(R.id.coverCamera)?.isVisible = isEditMode
        requireView().findViewById<ImageView>(R.id.coverGallery)?.isVisible = isEditMode
        if (isOwnerUser()) {
            updateTitle(getString(if (isEditMode) R.string.edit_profile else R.string.my_profile))
        }
        // The menu items belong to the activity's toolbar, so they are looked up there rather than
        // in this fragment's layout.
        baseActivity?.toolbar?.menu?.apply {
            findItem(R.id.menuDone)?.isVisible = isEditMode
            findItem(R.id.menuEdit)?.isVisible = !isEditMode
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuDone -> {
                updateUser()
            }
            R.id.menuEdit -> {
                setEditMode(true)
            }
        }
        // The superclass result is returned even after handling Done or Edit.
        return super.onOptionsItemSelected(item)
    }

    /**
     * A blank name sends nothing and leaves edit mode on; the request carries the name plus the
     * image only when a picture is pending.
     */
    private fun updateUser() {
        val newUserName = requireView().findViewById<TextInputEditText>(R.id.userNameEdit)?.text?.toString()
        if (newUserName.isNullOrEmpty()) return
        val file = file?.let { File(it.absolutePath) }
        enqueue(getClient()?.updateUser(Utils.createPartFromString(newUserName), file?.let { Utils.prepareImage(it) }),
            dialogNetworkListener {
                // The label changes as soon as the request succeeds, before checking whether a
                // user came back.
                requireView().findViewById<TextView>(R.id.userName)?.text = newUserName
                // Only when the response holds a user is it stored, the pending picture cleared,
                // the views refreshed from storage and edit mode left.
                it?.success?.let { user ->
                    UserStorage.instance?.saveData(user)
                    // Cleared before applyData so the stored image, not the local file, is loaded.
                    this@UserFragment.file = null
                    applyData()
                    setEditMode(false)
                    // The toast is posted sticky so a subscriber registering later still receives
                    // it.
                    EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.profile_updated)))
                }
            })
    }
}
