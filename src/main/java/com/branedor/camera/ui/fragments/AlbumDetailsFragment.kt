/*
 * Shows the current album's name, description, cover and participants, and lets admins edit the
 * album, change participant roles, remove participants or delete the album. getAlbum caches the
 * album from CurrentAlbumStorage. loadAlbum and updateAlbum replace that cache with server
 * responses and then redraw through applyData. Setting isEditMode calls changeMode, which swaps
 * the read-only views for the edit fields and updates the toolbar title and menu items. A
 * registered back callback leaves edit mode before back navigation is allowed. A cover picked
 * elsewhere arrives as a sticky event into file and is uploaded on save. Deleting the album picks
 * the next current album from the local database and notifies other screens through sticky events.
 */
package com.branedor.camera.ui.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.branedor.camera.R
import com.branedor.camera.bus.DeleteAlbum
import com.branedor.camera.bus.DeleteAlbumCamera
import com.branedor.camera.bus.EventChangeAlbum
import com.branedor.camera.bus.EventSimplePhotoComplete
import com.branedor.camera.bus.EventUpdateAlbums
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.rest.models.responses.UsersResponse
import com.branedor.camera.ui.adapters.FooterWrapperRV
import com.branedor.camera.ui.adapters.ParticipantsAlbumAdapter
import com.branedor.camera.ui.dialogs.DeleteAlbumDialog
import com.branedor.camera.ui.dialogs.MenuAlbumRoleDialog
import com.branedor.camera.utils.DynamicLinkBuilder
import com.branedor.common.adapters.RVClickListener
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.extensions.animatedNavigate
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.extensions.toRequestBodyMultiPart
import com.branedor.common.fragments.BasePullToRefreshFragment
import com.branedor.common.rest.BaseResponse
import com.branedor.common.rest.ResultOk
import com.branedor.common.utils.ResultListener
import com.branedor.common.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Also serves as the click listener for participant rows, handled in onCellClicked.
 */
class AlbumDetailsFragment : BasePullToRefreshFragment(), RVClickListener<User> {

    override var title: String? = "Album info"
    override fun shouldShowBackButton(): Boolean = true
    override fun navArrowRes(): Int = R.drawable.ic_back_red

    override fun getSwipeRefreshLayoutId(): Int = com.branedor.common.R.id.swipe
    override fun getRecyclerViewId(): Int = com.branedor.common.R.id.recyclerView

    /**
     * Cover picked through onSimplePhoto and not yet saved; non-null counts as an unsaved change
     * and is cleared on discard or after a successful update.
     */
    private var file: File? = null
    /**
     * Cache read by getAlbum; replaced by the album from loadAlbum and updateAlbum responses.
     */
    private var album: AlbumEntity? = null
    /**
     * Every assignment, even of the same value, runs changeMode, which calls requireView, so this
     * may only be set while the view exists.
     */
    private var isEditMode: Boolean = false
        set(value) {
            field = value
            changeMode()
        }

    /**
     * Storage is read only while the cache is null, so later changes in CurrentAlbumStorage are
     * not seen until album is reassigned.
     */
    private fun getAlbum(): AlbumEntity? {
        if (album == null) album = CurrentAlbumStorage.instance?.allData
        return album
    }

    /**
     * Kept so onStart and onStop can remove and re-register the same callback.
     */
    private var backCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enables onCreateOptionsMenu, whose menuEdit and menuDone items are shown or hidden by
        // changeMode.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_edit,menu)
    }

    override fun initViews(view: View) {
        super.initViews(view)
        loadAlbum()
        // In edit mode, back asks before discarding changed fields or simply leaves edit mode.
        // Outside edit mode the callback disables and removes itself, then dispatches back again
        // so the next handler runs; without removal, that dispatch would reach this callback
        // again.
        backCallback = requireActivity().onBackPressedDispatcher.addCallback {
            if (isEditMode) {
                if (hasChanges()) {
                    activity?.showMessageDialog(
                            getString(R.string.changes_not_saved),
                            getString(R.string.discard_changes),
                            getString(R.string.discard),
                            getString(R.string.cancel),
                            cancelable = true,
                            positiveAction = {
                                // The picked cover is dropped with the other edits
                                file = null
                                isEditMode = false
                                applyData()
                            })
                } else {
                    isEditMode = false
                }
            } else {
                isEnabled = false
                remove()
                activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }
        toolbarTitleColor(Color.BLACK)
        toolbarBackgroundColor(R.color.transparent)
        applyData(view)
        if (getAlbum() != null) {
            applyData(view)
        }
        getParticipants()
        // getAlbum()!! requires a current album here and throws when storage has none.
        Glide.with(view)
                .load(getAlbum()!!.image)
                .into(view.findViewById<ImageView>(R.id.cover))
    }

    /**
     * Compares the edit fields with the cached album. Elvis binds tighter than !=, so a null
     * description equals an empty field ("" != "" is false), while a null name differs from an
     * empty field and counts as a change.
     */
    private fun hasChanges(): Boolean {
        if (file != null) return true
        if (getAlbum()?.name != requireView().findViewById<TextInputEditText>(R.id.albumNameEdit).text.toString()) return true
        if (getAlbum()?.description ?: "" != requireView().findViewById<TextInputEditText>(R.id.albumDescriptionEdit).text.toString()) return true
        return false
    }

    /**
     * The back callback that onStop removed is added again, so back still asks in edit mode.
     */
    override fun onStart() {
        super.onStart()
        // onStop restores start alignment, so the centred title applies only while this screen is
        // started.
        baseActivity?.toolbarTitle?.gravity = Gravity.CENTER
        changeMode()
        // Removing before adding keeps a single registration, and re-adding places the callback
        // ahead of any registered since.
        backCallback?.let { it.remove(); requireActivity().onBackPressedDispatcher.addCallback(it) }
    }

    override fun onStop() {
        baseActivity?.toolbarTitle?.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        super.onStop()
        backCallback?.remove()
    }

    /**
     * albumUsers needs the album's externalId (!! throws without one). On success the refresh
     * spinner stops and the adapter data is replaced, with an empty list when the response has no
     * users.
     */
    private fun getParticipants() {
        enqueue(getClient()?.albumUsers(getAlbum()?.externalId!!),
                dialogNetworkListener<BaseResponse<UsersResponse>>(dismissOnResponse = false, onSuccess = {
                    cancelSwipeRefreshing()
                    adapter?.resetData(it.success?.user ?: arrayListOf())
                }, typeToken = { object : TypeToken<BaseResponse<UsersResponse>>() {} }))
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

    override fun getLayoutRes(): Int = R.layout.fragment_album_details

    internal var adapter: ParticipantsAlbumAdapter? = null
    private var wrapperRV: FooterWrapperRV? = null
    /**
     * The footer wrapper gets the raw usersCount string, "0" when missing. Show-more is enabled
     * only when the count parses to more than ParticipantsAlbumAdapter.MAX_LENGTH; a missing or
     * non-numeric count such as "abc" becomes 0 and leaves it off.
     */
    override fun applyAdapter() {
        adapter = ParticipantsAlbumAdapter(this, Glide.with(this), ParticipantsAlbumAdapter.Companion.TYPES.ALBUM_DETAILS)
        wrapperRV = FooterWrapperRV(object : RVClickListener<Any> {
            override fun onCellClicked(item: Any?, target: Int) {
                // Footer targets: 1 shows all participants, 2 deletes the album
                when (target) {
                    1 -> {
                        // After the footer asks for all participants, show-more is turned off and
                        // the adapter switches to its show-all type.
                        wrapperRV?.isShowMoreEnabled = false
                        adapter?.updateType(ParticipantsAlbumAdapter.Companion.TYPES.ALBUM_DETAILS_SHOW_ALL)
                    }
                    2 -> {
                        getAlbum()?.let { deleteAlbum(it) }
                    }
                }
            }
        }, getAlbum()?.usersCount ?: "0")
        wrapperRV?.isShowMoreEnabled = (getAlbum()?.usersCount?.toLongOrNull() ?: 0L) > ParticipantsAlbumAdapter.MAX_LENGTH
        wrapperRV?.setAdapter(adapter!!)
        recyclerView?.adapter = wrapperRV
    }


    /**
     * The first dialog flag is true only when usersCount parses to 1; a missing or unparseable
     * count defaults to 2 and gives false. The second is false only when assetsCount parses to
     * exactly 0, so an unknown count is treated as having assets. Confirming calls deleteAlbum,
     * then on success shows a toast and updates local storage.
     */
    private fun deleteAlbum(album: AlbumEntity) {
        val dialog = DeleteAlbumDialog.newInstance(
                album.usersCount?.toIntOrNull() ?: 2 == 1,
                album.assetsCount?.toIntOrNull() == null || album.assetsCount?.toIntOrNull() != 0)
        dialog.withListener(object : ResultListener<Any> {
            override fun onResult(result: Any) {
                enqueue(getClient()?.deleteAlbum(album.externalId), dialogNetworkListener<ResponseBody>(onSuccess = {
                    EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.left_from_album)))
                    removeAlbumFromStorage(album)
                }))
            }
        })
        dialog.show(this.parentFragmentManager)
    }

    /**
     * Runs on the io scheduler and delivers on the main thread. The sorted list is read before
     * albumDelete, so the deleted album's position in it is still known.
     */
    private fun removeAlbumFromStorage(album: AlbumEntity) {
        // A null result reaches the error handler as NullPointerException and means no album is left
        Observable.fromCallable {
            val albums = DatabaseProvider.client()?.getAllAlbumsSorted() ?: arrayListOf()
            val mutableList = albums.toMutableList()
            DatabaseProvider.client()?.albumDelete(album)
            val lastIndex = mutableList.lastIndex
            // Matching is by externalId; when no entry matches, i is -1 and nothing is removed.
            val i = mutableList.indexOfLast { it.externalId == album.externalId }
            if (i != -1) mutableList.removeAt(i)
            if (mutableList.isEmpty()) {
                CurrentAlbumStorage.instance?.saveData(null)
                return@fromCallable null
            }
            // The first album replaces a deleted last one, otherwise the preceding one is taken
            val nextAlbum = if (lastIndex == i) {
                mutableList.first()
            } else {
                mutableList.getOrNull(i - 1) ?: mutableList.getOrNull(i)
            }
            CurrentAlbumStorage.instance?.saveData(nextAlbum)
            nextAlbum
        }.subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe({
                        // On success other screens learn that either no album is left or that the
                        // current album changed, and this screen closes.
                        if (it == null) {
                            EventBus.getDefault().postSticky(DeleteAlbum())
                            EventBus.getDefault().postSticky(DeleteAlbumCamera())
                        } else {
                            EventBus.getDefault().postSticky(EventUpdateAlbums(null, true))
                            EventBus.getDefault().postSticky(EventChangeAlbum())
                        }
                        back()
                    },
                    {
                        it.printStackTrace()
                        // Only NullPointerException, the no-album-left case, closes the screen;
                        // any other error is printed and the fragment stays.
                        if (it is NullPointerException) {
                            EventBus.getDefault().postSticky(DeleteAlbum())
                            EventBus.getDefault().postSticky(DeleteAlbumCamera())
                            back()
                        }
                    });
    }

    /**
     * Pull-to-refresh reloads both the album and the participants; each success stops the spinner.
     */
    override fun onRefreshStarted() {
        loadAlbum()
        getParticipants()
    }

    /**
     * Sticky delivery hands over an event posted before this subscriber registered. Removing it
     * prevents a second delivery, and only file is set here; the cover is redrawn in onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onSimplePhoto(event: EventSimplePhotoComplete) {
        EventBus.getDefault().removeStickyEvent(event)
        file = File(event.assetItem.path)
    }

    /**
     * A pending picked cover takes precedence over the album's stored image.
     */
    override fun onResume() {
        super.onResume()
        Glide.with(this)
                .load(file ?: getAlbum()?.image)
                .placeholder(R.drawable.ic_cover)
                .into(requireView().findViewById<ImageView>(R.id.cover))
    }

    /**
     * Does nothing when there is no album or externalId. The server album is saved to storage
     * first, and the save callback then updates the cache and redraws, so the storage and screen
     * stay in step.
     */
    private fun loadAlbum() {
        getAlbum()?.externalId?.let {
            enqueue(getClient()?.getAlbum(it), dialogNetworkListener<BaseResponse<Album>>(dismissOnResponse = false, onSuccess = {
                cancelSwipeRefreshing()
                it.success?.let { success ->
                    CurrentAlbumStorage.instance?.saveData(success) {
                        album = it
                        applyData()
                    }
                }
            }))
        }
    }

    /**
     * Defaults to the fragment's view. Besides filling the read-only views and attaching
     * editListener, it resets the edit fields through applyDataForEditableFields, which is how the
     * discard action reverts typed text. The cover lookup uses !!, so the passed view must contain
     * R.id.cover.
     */
    private fun applyData(mView: View? = view) {
        mView?.findViewById<TextView>(R.id.albumName)?.apply {
            text = getAlbum()?.name
        }
        mView?.findViewById<TextView>(R.id.participantsCount)?.apply {
            text = "${getString(R.string._participants)} (${getAlbum()?.usersCount})"
        }
        mView?.findViewById<TextView>(R.id.albumName)?.setOnClickListener(editListener)
        mView?.findViewById<TextView>(R.id.albumDescription)?.setOnClickListener(editListener)
        mView?.findViewById<ImageView>(R.id.cover)?.setOnClickListener(editListener)
        // An empty or null description hides both the text and its divider line; changeMode
        // repeats this check together with the mode.
        val isDescriptionExist = !getAlbum()?.description.isNullOrEmpty()
        mView?.findViewById<TextView>(R.id.albumDescription)?.isVisible = isDescriptionExist
        mView?.findViewById<View>(R.id.albumDescriptionLine)?.isVisible = isDescriptionExist
        mView?.findViewById<TextView>(R.id.albumDescription)?.apply {
            text = getAlbum()?.description
        }
        applyDataForEditableFields(mView)
        Glide.with(this)
                .load(file ?: getAlbum()?.image)
                .placeholder(R.drawable.ic_cover)
                .into(mView?.findViewById<ImageView>(R.id.cover)!!)
    }

    /**
     * Overwrites whatever the user typed with the cached album's values.
     */
    private fun applyDataForEditableFields(mView: View? = view) {
        mView?.findViewById<TextInputEditText>(R.id.albumNameEdit)?.apply {
            setText(getAlbum()?.name)
        }
        mView?.findViewById<TextInputEditText>(R.id.albumDescriptionEdit)?.apply {
            setText(getAlbum()?.description)
        }
    }

    /**
     * Tapping the name, description or cover enters edit mode only for admins; for other roles the
     * tap does nothing.
     */
    private val editListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            getAlbum()?.let {
                if (it.isAdmin()) {
                    isEditMode = true
                }
            }
        }
    }

    /**
     * Re-applies mode visibility whenever the menu is prepared, so menu items built after a mode
     * change still match it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        changeMode()
    }

    /**
     * In edit mode only menuDone is shown; otherwise admins see menuEdit and other users see the
     * empty item. isAdmin()!! throws when there is no cached album.
     */
    private fun changeMode() {
        requireView().findViewById<TextView>(R.id.albumName)?.isVisible = !isEditMode
        val isDescriptionExist = !getAlbum()?.description.isNullOrEmpty()
        requireView().findViewById<TextView>(R.id.albumDescription)?.isVisible = isDescriptionExist && !isEditMode
        requireView().findViewById<View>(R.id.albumDescriptionLine)?.isVisible = isDescriptionExist && !isEditMode
        updateTitle(getString(if (isEditMode) R.string.edit_album else R.string.album_info))
        requireView().findViewById<TextInputLayout>(R.id.albumNameLayout)?.isVisible = isEditMode
        requireView().findViewById<TextInputEditText>(R.id.albumNameEdit)?.isVisible = isEditMode
        requireView().findViewById<TextInputLayout>(R.id.albumDescriptionLayout)?.isVisible = isEditMode
        requireView().findViewById<TextInputEditText>(R.id.albumDescriptionEdit)?.isVisible = isEditMode
        baseActivity?.toolbar?.menu?.apply {
            findItem(R.id.menuDone)?.isVisible = isEditMode
            findItem(R.id.menuEdit)?.isVisible = !isEditMode && getAlbum()?.isAdmin()!!
            findItem(R.id.empty)?.isVisible = !isEditMode && !getAlbum()?.isAdmin()!!
        }
    }

    /**
     * Done leaves edit mode immediately, before the update response, so the read-only views show
     * the old values until the success handler calls applyData.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuEdit -> {
                isEditMode = true
            }
            R.id.menuDone -> {
                updateAlbum()
                isEditMode = false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends name and description as multipart fields, with empty strings for empty fields, and a
     * cover part only when file is set. Nothing is sent when the stored album has no externalId.
     */
    private fun updateAlbum() {
        CurrentAlbumStorage.allData?.externalId?.let { externalId ->
            val map = HashMap<String, RequestBody>()
            val name = requireView().findViewById<TextInputEditText>(R.id.albumNameEdit)?.text?.toString() ?: ""
            map["name"] = name.toRequestBodyMultiPart()
            val description = requireView().findViewById<TextInputEditText>(R.id.albumDescriptionEdit)?.text?.toString() ?: ""
            map["description"] = description.toRequestBodyMultiPart()
            val filePart: MultipartBody.Part? = file?.let { Utils.prepareImage(it) }
            hasChanges()
            enqueue(getClient()?.updateAlbum(externalId, map, filePart),
                    dialogNetworkListener<BaseResponse<Album>>(onSuccess = {
                        it.success?.let { response ->
                            CurrentAlbumStorage.instance?.run {
                                if (allData != null) {
                                    // Storage is overwritten only if the stored current album is
                                    // still the album that was updated.
                                    if (allData!!.externalId == response.externalId) {
                                        saveData(response)
                                    }
                                }
                            }
                            // The database write runs on io and its completion is ignored; the
                            // screen is updated from response without waiting for it.
                            Completable.fromCallable {
                                DatabaseProvider.db.client()?.albumUpdate(response)
                            }
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe {
                                    }
                            // Clearing file before applyData makes the cover load from the server
                            // image in response.
                            file = null
                            album = response
                            applyData()
                            EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.album_update)))
                            // album was assigned just above, so getAlbum returns response here.
                            EventBus.getDefault().postSticky(EventUpdateAlbums(getAlbum()!!))
                        }
                    }))
        }
    }

    /**
     * Target 1 builds an invite link from an album invite token after showing a progress dialog. A
     * non-admin is taken straight to the tapped user's profile. An admin gets a menu to remove the
     * user, change their role or view their profile.
     */
    override fun onCellClicked(item: User, target: Int) {
        val albumData = getAlbum() ?: return
        // Target 1 invites new participants to the album
        if (target == 1) {
            if (getClient() == null || getAlbum() == null) return
            showProgressDialog()
            DynamicLinkBuilder.dynamicLinkInvite(this,
                                                 getClient()?.inviteTokenForAlbum(getAlbum()!!.externalId)!!, getAlbum()!!)
            return
        }
        // Roles are compared as ROLE enum ordinals stored as Int.
        if (albumData.role != AlbumEntity.ROLE.ADMIN.ordinal) {
            findNavController().animatedNavigate(AlbumDetailsFragmentDirections.actionAlbumDetailsFragmentToUserFragment(item))
            return
        }
        val dialog = MenuAlbumRoleDialog.newInstance(getAlbum()!!, item)
        dialog.withListener(object : ResultListener<Int> {
            override fun onResult(result: Int) {
                when (result) {
                    R.id.removeUser -> {
                        activity?.showMessageDialog("Remove participant ",
                                                    "Remove '${item.name}'  from this album?",
                                                    getString(R.string.remove),
                                                    getString(R.string.cancel),
                                                    cancelable = true,
                                                    positiveAction = { kickUserFromAlbum(item) })
                    }
                    R.id.setAdmin -> {
                        // The current user may only change their own role while being an admin
                        if (item.id == UserStorage.instance?.allData?.id && item.role != AlbumEntity.ROLE.ADMIN.ordinal) {
                            return
                        }
                        // The endpoint follows the participant's current role: an admin is set
                        // back to user, anyone else is made admin. On an ok result the role is
                        // flipped locally and the list redrawn, without reloading participants.
                        enqueue(getClient()?.let {
                            if (item.role == AlbumEntity.ROLE.ADMIN.ordinal) {
                                it.setUserAsUser(albumData.externalId, item.id)
                            } else {
                                it.setUserAsAdmin(albumData.externalId, item.id)
                            }
                        }, dialogNetworkListener<BaseResponse<ResultOk>>(onSuccess = {
                            if (it.isOk()) {
                                item.role = if (item.role == AlbumEntity.ROLE.ADMIN.ordinal) AlbumEntity.ROLE.USER.ordinal else AlbumEntity.ROLE.ADMIN.ordinal
                                adapter?.notifyDataSetChanged()
                            }
                        }))
                    }
                    R.id.viewUser -> {
                        findNavController().animatedNavigate(AlbumDetailsFragmentDirections.actionAlbumDetailsFragmentToUserFragment(item))
                    }
                }
            }
        })
        dialog.show(this.parentFragmentManager)
    }

    /**
     * Uses an empty externalId when there is no album. On an ok result the user is removed from
     * the adapter's data locally instead of reloading the list.
     */
    private fun kickUserFromAlbum(item: User) {
        enqueue(getClient()?.kickUser(getAlbum()?.externalId ?: "", item.id),
                dialogNetworkListener<BaseResponse<ResultOk>>(onSuccess = {
                    if (it.isOk()) {
                        adapter?.data?.remove(item)
                        adapter?.notifyDataSetChanged()
                        EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.user_remove_from_album)))
                    }
                }))
    }

    override fun isDrawerLocked(): Boolean = true
    override fun useEventBus(): Boolean = true
    override fun hideNavIcon(): Boolean = false
}
