/*
 * Shows the current album as a three-column, paged grid of server assets plus assets still waiting
 * to sync locally. Around the grid it runs the participants row, filter and sort controls, and
 * multi-select actions that delete, favorite or share items. getGridData loads page 1 by zipping a
 * local list with albumGridRx and loads later pages through enqueue; the Paginate callbacks drive
 * paging through the shared loading, loaded and currentPage fields. A database Rx stream held in
 * unSyncAssetsDisposable feeds the unsynced items and is replaced whenever the album or filter
 * changes. EventBus handlers refresh or reset this state, and onStart/onStop pair up the
 * push-topic subscription, the back handler and the app bar listener.
 */
package com.branedor.camera.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.branedor.camera.R
import com.branedor.camera.bus.DeleteAlbum
import com.branedor.camera.bus.EventAlbumUpdated
import com.branedor.camera.bus.EventAssetLoaded
import com.branedor.camera.bus.EventChangeAlbum
import com.branedor.camera.bus.EventGridUpdate
import com.branedor.camera.bus.EventIncognitoModeDialog
import com.branedor.camera.bus.EventShowTips
import com.branedor.camera.bus.EventUpdateAlbumPage
import com.branedor.camera.bus.EventUpdateAlbums
import com.branedor.camera.bus.EventUpdateAsset
import com.branedor.camera.bus.SelectorEventAdapter
import com.branedor.camera.bus.SelectorEventView
import com.branedor.camera.camera.fragments.CameraHandler
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.dialogWithBadResultNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.models.pojo.Meta
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.rest.models.requests.AssetsIds
import com.branedor.camera.rest.models.responses.AssetsResponse
import com.branedor.camera.rest.models.responses.UsersResponseT
import com.branedor.camera.rest.models.responses.WatermarkAsset
import com.branedor.camera.ui.adapters.AlbumGridAdapter
import com.branedor.camera.ui.adapters.AssetInterface
import com.branedor.camera.ui.adapters.ParticipantsAlbumAdapterHorizontal
import com.branedor.camera.ui.adapters.TypeEvent
import com.branedor.camera.ui.dialogs.CreateAlbumDialog
import com.branedor.camera.ui.dialogs.MenuAlbumDialog
import com.branedor.camera.ui.dialogs.WhatNextDialog
import com.branedor.camera.ui.dialogs.sf.FilterGridDialog
import com.branedor.camera.ui.dialogs.sf.FilterGridDialog.Companion.GRID_FILTER
import com.branedor.camera.ui.dialogs.sf.SortByGridDialog
import com.branedor.camera.ui.dialogs.sf.SortByGridDialog.Companion.GRID_SORT
import com.branedor.camera.ui.tips.Tips
import com.branedor.camera.ui.views.EmptyStateView
import com.branedor.camera.ui.views.EmptyStateView.Companion.States
import com.branedor.camera.ui.views.IncognitoWelcomeView
import com.branedor.camera.utils.Analytics
import com.branedor.camera.utils.DynamicLinkBuilder
import com.branedor.camera.utils.checkPermissions
import com.branedor.common.adapters.RVClickListener
import com.branedor.common.adapters.RVClickListenerTag
import com.branedor.common.extensions.animatedNavigate
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.fragments.BasePullToRefreshFragment
import com.branedor.common.rest.BaseResponse
import com.branedor.common.rest.ResultOk
import com.branedor.common.rest.SimpleNetworkResponseListener
import com.branedor.common.utils.RView
import com.branedor.common.utils.ResultListener
import com.branedor.common.utils.Swipe
import com.branedor.common.utils.Utils
import com.elconfidencial.bubbleshowcase.BubbleShowCase
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener
import com.elconfidencial.bubbleshowcase.BubbleShowCaseSequence
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken
import com.paginate.Paginate
import com.squareup.picasso.Picasso
import com.tonyodev.fetch2.AbstractFetchGroupListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchGroup
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Func

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlin.math.abs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pl.aprilapps.easyphotopicker.ChooserType
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * The fragment is its own grid cell listener, its own swipe handler (left opens the camera, right
 * opens the drawer) and its own click listener for the side menu, filter, sort and "to top"
 * controls.
 */
class AlbumFragment : BasePullToRefreshFragment(), RVClickListenerTag<AssetInterface>,
    Swipe, View.OnClickListener {
    override fun getSwipeRefreshLayoutId(): Int = com.branedor.common.R.id.swipe
    override fun getRecyclerViewId(): Int = com.branedor.common.R.id.recyclerView
    /**
     * True while a page request is in flight. getGridData returns early while it is set, and
     * Paginate reads it through isLoading.
     */
    private var loading = false
    /**
     * Set once a page returns fewer than Meta.LIMIT items. Paginate reads it through
     * hasLoadedAllItems and stops asking for more.
     */
    private var loaded = false
    /**
     * Whether the "album was removed" state is on screen. It is passed to MenuAlbumDialog so the
     * menu can adapt.
     */
    private var deleteViewShow = false
    /**
     * Last app bar offset: 0 when fully expanded and negative while collapsing.
     * onSelectorEventAdapter uses it to decide whether the overlay may show.
     */
    private var verticalOffsetAppBar = 0
    /**
     * Holds 0 before any load, and getGridData treats 0 as page 1. onLoadMore increments it before
     * requesting, and a failed later page decrements it again.
     */
    private var currentPage = 0
    /**
     * Opens the album details screen for any participant click; the clicked user and target are
     * not used.
     */
    private val participantsListener = object : RVClickListener<User> {
        override fun onCellClicked(item: User, target: Int) {
            CurrentAlbumStorage.allData?.let { openAlbumInfo(it) }
        }
    }
    /**
     * The one live subscription to the unsynced-assets stream. It is always disposed before being
     * replaced, so two streams never write into the adapter at once.
     */
    private var unSyncAssetsDisposable: Disposable? = null

    /** The album whose push topic is subscribed while this fragment is started. */
    private var topicAlbumId: String? = null
    /**
     * Evaluated once at construction: the stored album's name, or a fixed label when no album is
     * stored.
     */
    override var title: String? = CurrentAlbumStorage.instance?.allData?.name ?: "Shared Album 1"

    /**
     * The "to top" rule is: hidden while multi-select is on, otherwise shown when highlighted (tag
     * true), otherwise shown once the bar has scrolled by its full height. Example with a 300 px
     * bar: an offset of -300 gives abs 300 ≥ 300, so it shows; an offset of -120 hides it.
     */
    private val offsetListener = object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            verticalOffsetAppBar = verticalOffset
            view?.findViewById<LinearLayout>(R.id.toTop)?.isVisible =
                (if (albumGridAdapter.isMultiSelectorEnable) false else if (view?.findViewById<LinearLayout>(
                        R.id.toTop
                    )?.tag == true
                ) true else abs(verticalOffset) >= appBarLayout.height)
            // This only turns the overlay back on when the bar returns to fully expanded during
            // multi-select; hiding it is left to cancelMultiSelect and onSelectorEventAdapter.
            if (verticalOffsetAppBar == 0 && albumGridAdapter.isMultiSelectorEnable)
                view?.findViewById<FrameLayout>(R.id.overlay)?.isVisible = true
        }
    }

    /**
     * The setter only redraws the sort label and icon. Callers must still call getGridData to
     * reload with the new order.
     */
    private var sortType: GRID_SORT = GRID_SORT.POSTED
        set(value) {
            field = value
            updateUIForSort()
        }

    /**
     * The setter redraws the filter label and icon and may restart the unsynced stream through
     * updateUIForFilter. Reloading the server page is left to the caller.
     */
    private var filterType: GRID_FILTER = GRID_FILTER.ALL
        set(value) {
            field = value
            updateUIForFilter()
        }

    /**
     * Set in initViews and used as a target for the first help tip; sideMenu's clicks go through
     * onClick.
     */
    var sideMenu: View? = null

    /**
     * The participants row. Callbacks toggle its visibility, and its first child is the target of
     * the second help tip.
     */
    var participantsRecyclerView: ViewGroup? = null

    /**
     * Tip target for the third help tip; its click opens the camera.
     */
    var startCamera: View? = null

    /**
     * Tip target for the last help tip; its click opens the gallery picker or the create-album
     * dialog.
     */
    var gallery: View? = null
    /**
     * Kept as a field so the picker built in openGallery outlives the permission callback.
     */
    private var easyImage: EasyImage? = null

    /**
     * Registered in onStart by initBackLogic and removed in onStop, so back handling only applies
     * while the fragment is started.
     */
    private var backCallback: OnBackPressedCallback? = null

    /**
     * Paginate calls onLoadMore near the end of the list unless isLoading or hasLoadedAllItems is
     * true. The page is bumped first, then getGridData is called without refresh, so it takes the
     * later-page branch.
     */
    private val paginateCallbacks = object : Paginate.Callbacks {
        override fun onLoadMore() {
            currentPage++
            CurrentAlbumStorage.instance?.allData?.let(::getGridData)
        }

        override fun isLoading(): Boolean = loading
        override fun hasLoadedAllItems(): Boolean = loaded
    }


    /**
     * Only the close icon dismisses a tip; taps on the target, the dim background or the bubble
     * are ignored.
     */
    private val skipListener = object : BubbleShowCaseListener() {
        override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
        }

        override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
            bubbleShowCase.dismiss()
        }

        override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
        }

        override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
        }
    }

    /**
     * Shared by the toolbar logo and the title; both open the album details screen for the stored
     * album.
     */
    private val toolbarClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            CurrentAlbumStorage.instance?.allData?.let { openAlbumInfo(it) }
        }
    }


    /**
     * Hands the first-page albumGrid call (offset 0, current filter and sort) to
     * RestImp.processCache. Whenever the listener gets assets, they replace the adapter data at
     * once, and a fresh page-1 load is started through getGridData(refresh = true). The adapter is
     * passed in rather than read from albumGridAdapter, because this is also called from inside
     * that property's lazy initializer.
     */
    private fun callForAlbumCache(albumEntity: AlbumEntity, gridAdapter: AlbumGridAdapter) {
        RestImp.instance.processCache(getClient()?.albumGrid(
            albumEntity.externalId,
            filterType.type,
            sortType.type,
            0
        ),
            object : SimpleNetworkResponseListener<BaseResponse<AssetsResponse>>() {
                override fun type(): TypeToken<BaseResponse<AssetsResponse>> =
                    object : TypeToken<BaseResponse<AssetsResponse>>() {}

                override fun onResult(result: BaseResponse<AssetsResponse>) {
                    result.success?.assets?.let {
                        gridAdapter.resetData(it)
                        getGridData(albumEntity, true)
                    }
                }
            })
    }

    /**
     * Builds the Rx pipeline for one album's assets pending sync: read on the io scheduler,
     * repeated equal lists suppressed, delivered on the main thread. Returns null when there is no
     * database client, and the caller stores the result as the single live subscription.
     */
    private fun callUnSyncAssetsDisposable(
        gridAdapter: AlbumGridAdapter,
        albumEntity: AlbumEntity
    ): Disposable? {
        return DatabaseProvider.client()?.getAllAssetsForSyncForAlbumRx(albumEntity.externalId)
            ?.distinctUntilChanged()
            ?.subscribeOn(Schedulers.io())
            ?.onErrorReturn {
                cancelSwipeRefreshing()
                mutableListOf<AssetEntity>()
            }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(Consumer {
                // When unsynced items are hidden (the favorites filter), emissions are dropped but
                // the empty-state check still runs. Example: with filter VIDEO and a list of two
                // videos and three photos, only the two videos reach resetDataUnSync.
                if (gridAdapter.showUnSyncData) {
                    when (filterType) {
                        GRID_FILTER.VIDEO -> {
                            gridAdapter.resetDataUnSync(it.filter { asset -> asset.isVid() })
                        }
                        GRID_FILTER.PHOTO -> {
                            gridAdapter.resetDataUnSync(it.filter { asset -> !asset.isVid() })
                        }
                        else -> gridAdapter.resetDataUnSync(it)
                    }
                    Log.d("!!!", "getAllAssetsForSyncForAlbumRx ${it.size}")
                }

                checkEmptyView()
            })
    }

    /**
     * Same cache path as callForAlbumCache, but for album users. A present list shows the row even
     * when empty; a missing list hides it.
     */
    private fun callForParticipantsCache(
        albumEntity: AlbumEntity,
        participantsAlbumAdapter: ParticipantsAlbumAdapterHorizontal
    ) {
        RestImp.instance.processCache(getClient()?.albumUsersT(albumEntity.externalId),
            object : SimpleNetworkResponseListener<UsersResponseT>() {
                override fun type(): TypeToken<UsersResponseT> = object : TypeToken<UsersResponseT>() {}

                override fun onResult(result: UsersResponseT) {
                    result.success?.user?.let {
                        participantsRecyclerView?.isVisible = true
                        participantsAlbumAdapter.resetData(it)
                    } ?: run {
                        participantsRecyclerView?.isVisible = false
                    }
                }

            })
    }

    /**
     * Created on first access. If an album is stored, that same access starts the unsynced stream
     * and the cached first page. Both calls receive `this` because reading albumGridAdapter inside
     * its own initializer would re-enter the lazy property.
     */
    private val albumGridAdapter: AlbumGridAdapter by lazy {
        AlbumGridAdapter(this, Glide.with(this)).apply {
            CurrentAlbumStorage.allData?.let {
                unSyncAssetsDisposable?.dispose()
                unSyncAssetsDisposable =
                    callUnSyncAssetsDisposable(this, it)
                callForAlbumCache(it, this)
            }
        }
    }

    /**
     * mView defaults to view, which is still null while initViews runs, so initViews passes its
     * view explicitly. withRequest only gates the reload done by the clear-filter button. The
     * filter icon, the clear button's icon and its action are all reset to match filterType.
     */
    private fun updateUIForFilter(withRequest: Boolean = true, mView: View? = view) {
        mView?.findViewById<TextView>(R.id.filterText)?.text = when (filterType) {
            GRID_FILTER.ALL -> getString(R.string.all_photos_)
            GRID_FILTER.PHOTO -> getString(R.string.only_photo)
            GRID_FILTER.VIDEO -> getString(R.string.only_video)
            else -> getString(R.string.my_fav)
        }

        // FAVORITES hides unsynced items. VIDEO and PHOTO turn them off and then straight back on
        // through showUnSyncData, so the stream restarts and filters by media type. Traces:
        // FAVORITES shows a star icon with no unsynced items; VIDEO shows a mosaic icon with
        // unsynced videos only.
        if (filterType == GRID_FILTER.FAVORITES || filterType == GRID_FILTER.VIDEO || filterType == GRID_FILTER.PHOTO) {
            albumGridAdapter.showUnSyncData = false
            if (filterType == GRID_FILTER.VIDEO || filterType == GRID_FILTER.PHOTO) {
                mView?.findViewById<ImageView>(R.id.filterIcon)
                    ?.setImageResource(R.drawable.ic_mosaic)
                showUnSyncData()
            } else mView?.findViewById<ImageView>(R.id.filterIcon)
                ?.setImageResource(R.drawable.ic_star_grey)

            mView?.findViewById<ImageView>(R.id.cleanFilter)?.setImageResource(R.drawable.ic_close)
            mView?.findViewById<ImageView>(R.id.cleanFilter)?.setOnClickListener {
                // Assigning here runs the filterType setter, which calls this method again and
                // takes the ALL branch, restoring the arrow icon and the dialog listener.
                filterType = GRID_FILTER.ALL
                mView?.findViewById<TextView>(R.id.filterText)
                    ?.text = getString(R.string.all_photos_)
                if (withRequest)
                    CurrentAlbumStorage.instance?.allData?.let { getGridData(it, true) }
            }
        } else {
            // ALL re-enables unsynced items, and the clear button goes back to opening the filter
            // dialog through onClick.
            showUnSyncData()
            mView?.findViewById<ImageView>(R.id.filterIcon)
                ?.setImageResource(R.drawable.ic_mosaic)

            mView?.findViewById<ImageView>(R.id.cleanFilter)
                ?.setImageResource(R.drawable.ic_arrow_down)

            mView?.findViewById<ImageView>(R.id.cleanFilter)
                ?.setOnClickListener(this)
        }
    }

    /**
     * Restarts the stream instead of only flipping the flag, so the next emission is filtered by
     * the current filterType. Nothing is subscribed when no album is stored.
     */
    private fun showUnSyncData() {
        albumGridAdapter.showUnSyncData = true
        unSyncAssetsDisposable?.dispose()
        unSyncAssetsDisposable =
            CurrentAlbumStorage.allData?.let { callUnSyncAssetsDisposable(albumGridAdapter, it) }
    }

    /**
     * TAKEN turns the clear button into a close icon that resets the sort to POSTED and, if
     * withRequest is set, reloads page 1. POSTED restores the arrow icon that opens the sort
     * dialog. mView defaults to view for the same reason as in updateUIForFilter.
     */
    private fun updateUIForSort(withRequest: Boolean = true, mView: View? = view) {
        mView?.findViewById<TextView>(R.id.sortText)?.text =
            if (sortType == GRID_SORT.POSTED) getString(R.string.recent_in_album_)
            else getString(R.string.time_taken_)

        if (sortType == GRID_SORT.TAKEN) {
            mView?.findViewById<ImageView>(R.id.cleanSort)?.setImageResource(R.drawable.ic_close)
            mView?.findViewById<ImageView>(R.id.cleanSort)?.setOnClickListener {
                sortType = GRID_SORT.POSTED
                mView?.findViewById<TextView>(R.id.sortText)
                    ?.text = getString(R.string.recent_in_album_)
                if (withRequest)
                    CurrentAlbumStorage.instance?.allData?.let { getGridData(it, true) }
            }
        } else {
            mView?.findViewById<TextView>(R.id.sortText)
                ?.text = getString(R.string.recent_in_album_)
            mView?.findViewById<ImageView>(R.id.cleanSort)
                ?.setImageResource(R.drawable.ic_arrow_down)

            mView?.findViewById<ImageView>(R.id.cleanSort)?.setOnClickListener(this)
        }
    }

    /**
     * Rows report clicks to ParticipantsRowClickListener. The first access also starts the cached
     * users call for the stored album.
     */
    internal val participantsAlbumAdapter: ParticipantsAlbumAdapterHorizontal by lazy {
        ParticipantsAlbumAdapterHorizontal(ParticipantsRowClickListener(this), Glide.with(this)).apply {
            CurrentAlbumStorage.allData?.let {
                callForParticipantsCache(it, this)
            }
        }
    }

    override fun useEventBus(): Boolean = true

    override fun getLayoutRes(): Int {
        return R.layout.fragment_album
    }

    override fun showLogo(): Boolean {
        return true
    }

    override fun hideNavIcon(): Boolean {
        return true
    }

    override fun useLogo(): Boolean {
        return true
    }

    override fun shouldShowBackButton(): Boolean {
        return false
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
     * fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Caches the tip targets, styles the toolbar, attaches the participants list, then loads album
     * data and applies the incognito state. Click listeners go on before updateUIForSort and
     * updateUIForFilter, because those two may replace the clear buttons' listeners to match the
     * current sort and filter.
     */
    override fun initViews(mView: View) {
        super.initViews(mView)
        sideMenu = mView.findViewById<ImageView>(R.id.sideMenu)
        participantsRecyclerView = mView.findViewById<RecyclerView>(R.id.participantsRecyclerView)
        startCamera = mView.findViewById<ImageView>(R.id.startCamera)
        gallery = mView.findViewById<ImageButton>(R.id.gallery)

        toolbarTitleColor(Color.BLACK)
        toolbarBackgroundColor(R.color.transparent)

        initParticipantsList(mView)

        mView.findViewById<ImageView>(R.id.startCamera).setOnClickListener {
            openCamera()
        }
        mView.findViewById<ImageView>(R.id.sideMenu).setOnClickListener(this)

        // Only with a stored album: fetches participants, sets the user count and shows the album
        // name.
        CurrentAlbumStorage.instance?.allData?.let {
            updateAlbumData(it)
            updateTitle(it.name)
        }

        checkIncognito(mView)

        mView.findViewById<LinearLayout>(R.id.filter).setOnClickListener(this)
        mView.findViewById<ImageView>(R.id.cleanFilter).setOnClickListener(this)
        mView.findViewById<LinearLayout>(R.id.sort).setOnClickListener(this)
        mView.findViewById<ImageView>(R.id.cleanSort).setOnClickListener(this)
        mView.findViewById<LinearLayout>(R.id.toTop).setOnClickListener(this)

        updateUIForSort(mView = mView)
        updateUIForFilter(mView = mView)

        // In incognito mode a sticky dialog event is posted instead of any action. With no stored
        // album the create-album dialog opens; otherwise the picker opens.
        mView.findViewById<ImageButton>(R.id.gallery).setOnClickListener {
            if (UserStorage.isIncognito) {
                EventBus.getDefault().postSticky(EventIncognitoModeDialog())
                return@setOnClickListener
            }

            if (CurrentAlbumStorage.allData == null)
                CreateAlbumDialog.newInstance()
                    .show(parentFragmentManager, "")
            else
                openGallery()
        }
    }

    /**
     * Incognito disables pull-to-refresh, hides the swipe detector and shows the welcome view and
     * filter cover. Leaving incognito re-enables refresh and hides both views but leaves the swipe
     * detector as it is; checkEmptyView manages that.
     */
    private fun checkIncognito(mView: View? = view) {
        if (UserStorage.isIncognito) {
            swipeRefreshLayout?.isEnabled = false
            mView?.findViewById<View>(R.id.swipeDetector)?.isVisible = false
            mView?.findViewById<IncognitoWelcomeView>(R.id.incognitoView)?.isVisible = true
            mView?.findViewById<View>(R.id.filterCover)?.isVisible = true
        } else {
            swipeRefreshLayout?.isEnabled = true
            mView?.findViewById<IncognitoWelcomeView>(R.id.incognitoView)?.isVisible = false
            mView?.findViewById<View>(R.id.filterCover)?.isVisible = false
        }
    }

    /**
     * Incognito posts the dialog event and stops. Otherwise multi-select is cleared first so no
     * selection survives the screen change, and navigation only happens inside the
     * granted-permissions callback for CAMERA and RECORD_AUDIO.
     */
    private fun openCamera() {
        if (UserStorage.isIncognito) {
            EventBus.getDefault().postSticky(EventIncognitoModeDialog())
            return
        }
        cancelMultiSelect()
        checkPermissions(permissions = arrayListOf(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
        )) {
            findNavController().animatedNavigate(AlbumFragmentDirections.actionAlbumFragmentToCameraFragment(),
                false
            )
        }
    }

    /**
     * The share chooser's return (SHARE_CODE) and empty results are ignored. With several clip
     * items, or exactly one clip item and no data URI, the files go through
     * processIntentMediaFiles; otherwise the single data URI goes through processIntentMediaUti.
     * Example: picking 3 images gives clipData count 3 > 1, so the files path runs and analytics
     * logs num_items = 3.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SHARE_CODE)
            return
        if (data == null)
            return
        if (data.clipData?.itemCount ?: 0 > 1)
            CameraHandler.initInstance().processIntentMediaFiles(
                data
            ) { eventLoadFromGallery(it.size) }
        else if (data.clipData?.itemCount ?: 0 == 1 && data.data == null)
            CameraHandler.initInstance().processIntentMediaFiles(
                data
            ) { eventLoadFromGallery(it.size) }
        else data.data?.let {
            CameraHandler.initInstance().processIntentMediaUti(it) { eventLoadFromGallery(it.size) }
        }
    }

    /**
     * Logs the gallery addition with the item count; media_type is always sent as "photo", even
     * for videos.
     */
    private fun eventLoadFromGallery(size: Int) {
        Analytics.logEvent(
            "add_from_gallery", arrayOf(
                "screen_name" to "Album grid",
                "media_type" to "photo",
                "Two_step_action" to "go",
                "num_items" to size
            ), true, true
        )
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. The picker allows multiple items, does not copy them to the
     * public gallery and is launched from this fragment. The result is handled by
     * onActivityResult.
     */
    private fun openGallery() {
        checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            context?.let { context ->
                easyImage = EasyImage.Builder(context)
                    .setCopyImagesToPublicGalleryFolder(false)
                    .setChooserType(ChooserType.CAMERA_AND_GALLERY)
                    .setFolderName("AlbumPhotos")
                    .setChooserTitle("Add photo(s) using")
                    .allowMultiple(true)
                    .build()
                easyImage?.openGallery(this)
            }
        }
    }

    /**
     * The dialog returns a label and a filter. The label is written, then the filterType setter
     * redraws the controls (which can overwrite the label), then page 1 reloads with the new
     * filter.
     */
    private fun openFilterDialog() {
        FilterGridDialog.newInstance(filterType).apply {
            withListener(object : ResultListener<Pair<String, GRID_FILTER>> {
                override fun onResult(result: Pair<String, GRID_FILTER>) {
                    this@AlbumFragment.view?.findViewById<TextView>(R.id.filterText)?.text = result.first
                    this@AlbumFragment.filterType = result.second
                    CurrentAlbumStorage.instance?.allData?.let { getGridData(it, true) }
                }
            })
        }.show(parentFragmentManager)
    }

    /**
     * Same flow as the filter dialog: label, then the sortType setter, then a page-1 reload in the
     * new order.
     */
    private fun openSortDialog() {
        SortByGridDialog.newInstance(sortType).apply {
            withListener(object : ResultListener<Pair<String, GRID_SORT>> {
                override fun onResult(result: Pair<String, GRID_SORT>) {
                    this@AlbumFragment.view?.findViewById<TextView>(R.id.sortText)?.text = result.first
                    this@AlbumFragment.sortType = result.second
                    CurrentAlbumStorage.instance?.allData?.let { getGridData(it, true) }
                }
            })
        }.show(parentFragmentManager)
    }

    /**
     * Fetches participants from the network, stores the album's user count on the adapter and
     * notifies only the last adapter position.
     */
    private fun updateAlbumData(album: AlbumEntity) {
        getUserAlbumData(album.externalId)
        participantsAlbumAdapter.userCount = album.usersCount
        participantsAlbumAdapter.notifyItemChanged(participantsAlbumAdapter.itemCount - 1)
    }

    /**
     * showHelpTips already catches its own errors; this second catch also covers anything thrown
     * on the way in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowTips(event: EventShowTips) {
        try {
            showHelpTips()
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Removes the pending DeleteAlbum sticky event along with this one, so neither is redelivered
     * on the next registration. The title changes only when the event carries a named album.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onAlbumUpdated(event: EventUpdateAlbums) {
        EventBus.getDefault().removeStickyEvent(DeleteAlbum::class.java)
        EventBus.getDefault().removeStickyEvent(event)
        event.album?.name?.let(::updateTitle)
    }

    /**
     * Runs on the main thread, as the adapter's lists are bound there, and swaps the matching
     * asset by id in every list of the adapter. Nothing is notified here, so the change appears
     * on the next redraw, such as onResume's notifyDataSetChanged. Any exception is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onAssetUpdate(event: EventUpdateAsset) {
        try {
            for (list in albumGridAdapter.provideData().values) {
                list.firstOrNull { it.id() == event.asset.id }?.let { item ->
                    list[list.indexOf(item)] = event.asset
                }
            }
        } catch (exc: Exception) {
        }
    }

    /**
     * A push that names the current album only highlights the "to top" button, leaving the reload
     * to the user's tap. Otherwise participants are refreshed, and the grid reloads from page 1
     * when the album is listed or the event is forced. Example: a non-push event listing the
     * current album reloads; one listing another album refreshes only the participants.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateAlbumPage(eventPage: EventUpdateAlbumPage) {
        EventBus.getDefault().removeStickyEvent(DeleteAlbum::class.java)
        EventBus.getDefault().removeStickyEvent(eventPage)

        CurrentAlbumStorage.instance?.allData?.let {
            if (eventPage.isPushNotification && eventPage.idsList.contains(it.externalId)) {
                highlightTop(eventPage.isPushNotification)
            } else {
                getUserAlbumData(it.externalId)
                if (eventPage.idsList.contains(it.externalId) || eventPage.forsed) {
                    getGridData(
                        it,
                        true
                    )
                }
            }
        }
    }

    /**
     * The tag stores the highlight flag: offsetListener keeps the button visible while it is true,
     * and onClick clears it and refreshes. The background, the text and the visibility all follow
     * the flag.
     */
    private fun highlightTop(highlight: Boolean) {
        view?.findViewById<LinearLayout>(R.id.toTop)?.tag = highlight
        view?.findViewById<LinearLayout>(R.id.toTop)
            ?.setBackgroundResource(if (highlight) R.drawable.selector_top_red else R.drawable.selector_top_gray)
        view?.findViewById<TextView>(R.id.topText)
            ?.setText(if (highlight) R.string.new_text else R.string.top)
        view?.findViewById<LinearLayout>(R.id.toTop)?.isVisible = highlight
    }


    /**
     * Shows the "album was removed" state and stops the unsynced stream, so no local items appear
     * for the deleted album.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onAlbumDelete(event: DeleteAlbum) {
        EventBus.getDefault().removeStickyEvent(event)
        showDeleteView(true)
        unSyncAssetsDisposable?.dispose()
        unSyncAssetsDisposable = null
    }

    /**
     * Applies only to the current album. The synced copy is put first in "sync" when unsynced
     * items are shown, or when it is a favorite under the favorites filter; the local entity is
     * always removed from "un_sync". Example: under the favorites filter a non-favorite upload is
     * only removed. The full redraw covers both lists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAssetLoaded(eventAssetLoaded: EventAssetLoaded) {
        if (CurrentAlbumStorage.allData?.externalId == eventAssetLoaded.assetEntity.externalAlbumId) {
            Log.d("!!!", "EventAssetLoaded id=" + eventAssetLoaded.externalAsset.id)
            if (eventAssetLoaded.externalAsset.isFav() && !albumGridAdapter.showUnSyncData)
                albumGridAdapter.provideData()["sync"]?.add(
                    0,
                    eventAssetLoaded.externalAsset
                )
            else if (albumGridAdapter.showUnSyncData)
                albumGridAdapter.provideData()["sync"]?.add(
                    0,
                    eventAssetLoaded.externalAsset
                )
            albumGridAdapter.provideData()["un_sync"]?.remove(
                eventAssetLoaded.assetEntity
            )
            albumGridAdapter.notifyDataSetChanged()
        }
    }


    /**
     * Resets everything to the stored album. Filter and sort are reset before the unsynced stream
     * is recreated, so the new stream filters with ALL. The adapters are cleared, cached data and
     * page 1 are requested, and the app bar is expanded. The delete view, the logo and the push
     * topic are then updated even when no album is stored.
     */
    @Subscribe(sticky = true)
    fun onAlbumChanged(event: EventChangeAlbum) {
        highlightTop(false)
        EventBus.getDefault().removeStickyEvent(DeleteAlbum::class.java)
        EventBus.getDefault().removeStickyEvent(event)

        filterType = GRID_FILTER.ALL
        sortType = GRID_SORT.POSTED

        CurrentAlbumStorage.instance?.allData?.let { albumEntity ->
            updateTitle(albumEntity.name)
            albumGridAdapter.clearData()
            unSyncAssetsDisposable?.dispose()
            unSyncAssetsDisposable = callUnSyncAssetsDisposable(albumGridAdapter, albumEntity)
            participantsAlbumAdapter.clearData()
            callForAlbumCache(albumEntity, albumGridAdapter)
            callForParticipantsCache(albumEntity, participantsAlbumAdapter)
            checkEmptyView()

            updateAlbumData(albumEntity)
            getGridData(albumEntity, true)

            view?.findViewById<AppBarLayout>(R.id.appbar)
                ?.setExpanded(true)
        }

        showDeleteView(false)
        updateLogo()
        // While started, the push topic follows the album
        topicAlbumId?.let {
            // topicAlbumId still holds the previous album here, so its topic is left before
            // subscribeTopic stores and joins the new album's topic.
            unsubscribeTopic(it)
            subscribeTopic()
        }
        Analytics.logEvent("album_page", arrayOf(), true, true)
    }

    /**
     * Stores the flag for the menu dialog, tints the title and, when shown, sets a fixed title and
     * wires the create-album link. The delete views follow the flag.
     */
    private fun showDeleteView(show: Boolean) {
        deleteViewShow = show
        toolbarTitleColor(if (show) Color.parseColor("#D0414B") else Color.BLACK)
        if (show) {
            updateTitle("Album was removed")
            view?.findViewById<TextView>(R.id.createNewAlbum)?.setOnClickListener {
                val dialogFragment = CreateAlbumDialog.newInstance()
                dialogFragment.show(parentFragmentManager)
            }
        }
        view?.findViewById<ConstraintLayout>(R.id.deleteViews)?.isVisible = show
    }

    /**
     * The progress dialog is shown before the client check, and the invite token call from
     * getClient is handed to DynamicLinkBuilder together with the album.
     */
    internal fun invite(album: AlbumEntity) {
        showProgressDialog()
        if (getClient() == null) return
        DynamicLinkBuilder.dynamicLinkInvite(
            this,
            getClient()?.inviteTokenForAlbum(album.externalId)!!,
            album
        )
    }

    /**
     * A horizontal list bound to the participants adapter. It becomes visible immediately only if
     * the adapter already holds users; otherwise the network and cache callbacks decide.
     */
    private fun initParticipantsList(view: View) {
        view.findViewById<RecyclerView>(R.id.participantsRecyclerView).apply {
            this.layoutManager = LinearLayoutManager(
                this@AlbumFragment.context,
                RecyclerView.HORIZONTAL,
                false
            )
            this.adapter = participantsAlbumAdapter
            if (participantsAlbumAdapter.getAllData().isNotEmpty()) {
                isVisible = true
            }
        }
    }

    /**
     * refresh forces a new page 1 even while a request is running, because loading is cleared
     * first. Page 1 replaces the adapter data; later pages append to it. Album ids containing
     * "offline" are sent as an empty id. In both branches, server items have their local database
     * copies removed by external id.
     */
    private fun getGridData(album: AlbumEntity, refresh: Boolean = false) {
        val albumExternalId = album.externalId
        if (refresh) {
            loading = false
            currentPage = 1
        }
        if (loading) return
        if (currentPage == 0) currentPage = 1
        swipeRefreshLayout?.isRefreshing = true
        loading = true
        // Starting page 1 clears loaded, so paging can resume after a reload.
        if (currentPage == 1) {
            loaded = false
            // The first source yields one empty list in either branch. Server errors become an
            // empty BaseResponse, so zip still emits and the grid shows only that list.
            Flowable.zip(
                if (filterType == GRID_FILTER.FAVORITES)
                    Flowable.fromCallable { mutableListOf<AssetEntity>() }
                else Flowable.fromArray(mutableListOf<AssetEntity>()),
                RestImp.instance.client.albumGridRx(
                    if (albumExternalId.contains("offline")) "" else albumExternalId,
                    filterType.type, sortType.type, 0
                ).subscribeOn(Schedulers.io()).onErrorReturn { BaseResponse<AssetsResponse>() },
                { localAssets: MutableList<AssetEntity>, response: BaseResponse<AssetsResponse> ->
                    val array = ArrayList<AssetInterface>(localAssets)
                    response.success?.assets?.let {
                        // Example: if Meta.LIMIT were 30 and 12 assets came back, loaded becomes
                        // true and Paginate stops.
                        loaded = it.size < Meta.LIMIT
                        array.addAll(it)
                    }
                    // Runs inside the zip function, on the io thread that delivers the server
                    // response, so these database deletes stay off the main thread.
                    array.onEach {
                        it.id()?.let { id ->
                            DatabaseProvider.client()?.assetsDeleteByExternalId(id)
                        }
                    }
                    // Called after the local copies are removed, for the same album id, before the
                    // list reaches the adapter.
                    DatabaseProvider.client()?.updateNewItemsForAlbum(album.externalId)
                    return@zip array
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ArrayList<AssetInterface>> { assets ->
                    swipeRefreshLayout?.isRefreshing = false
                    albumGridAdapter.resetData(assets)
                    loading = false
                    checkEmptyView()
                }, Consumer<Throwable> {
                    cancelSwipeRefreshing()
                })
        } else {

            // Later pages pass currentPage to albumGrid, so the server returns the next slice for
            // the same filter and sort.
            enqueue(
                getClient()?.albumGrid(
                    if (!albumExternalId.contains("offline")) albumExternalId else "",
                    filterType.type, sortType.type, 0, currentPage
                ),
                dialogWithBadResultNetworkListener(false) { response: BaseResponse<AssetsResponse>? ->
                    response?.success?.assets?.let {
                        // Drop local copies of assets that are already on the server
                        Thread {
                            it.forEach { asset ->
                                asset.id?.let { id ->
                                    DatabaseProvider.client()?.assetsDeleteByExternalId(id)
                                }
                            }
                        }.start()
                        albumGridAdapter.addData(it)
                        loading = false
                        // An empty or short page marks the end of the album.
                        if (it.isEmpty() || it.size < Meta.LIMIT) loaded = true
                        cancelSwipeRefreshing()
                    } ?: run {
                        // A failed page, or one with no list, is asked for again on the next
                        // load, so paging goes on
                        currentPage--
                        loading = false
                    }
                })
        }
    }

    /**
     * Re-applies the incognito state first. With any item in the adapter, the empty view, the
     * cover and the swipe detector are hidden and the detector's touch listener is removed. When
     * empty, the cover shows only under ALL and the empty state matches the filter. Example: an
     * empty PHOTO grid shows ALBUM_PHOTO with no cover.
     */
    private fun checkEmptyView() {
        checkIncognito()
        if (albumGridAdapter.size() > 0) {
            view?.findViewById<EmptyStateView>(R.id.emptyView)?.isVisible = false
            view?.findViewById<View>(R.id.filterCover)?.isVisible = false
            view?.findViewById<View>(R.id.swipeDetector)?.isVisible = false
            view?.findViewById<View>(R.id.swipeDetector)?.setOnTouchListener(null)
        } else {
            view?.findViewById<View>(R.id.filterCover)?.isVisible =
                filterType == GRID_FILTER.ALL

            val states = when (filterType) {
                GRID_FILTER.ALL -> States.ALBUM
                GRID_FILTER.PHOTO -> States.ALBUM_PHOTO
                GRID_FILTER.VIDEO -> States.ALBUM_VIDEO
                else -> States.ALBUM_FAV
            }

            view?.findViewById<EmptyStateView>(R.id.emptyView)?.state(states)
        }
    }

    /**
     * A null id hides the row without a request. An empty user list hides it; a missing response
     * leaves it as it is.
     */
    private fun getUserAlbumData(currentAlbumId: String?) {
        if (currentAlbumId == null) {
            participantsRecyclerView?.isVisible = false
            return
        }
        enqueue(
            getClient()?.albumUsersT(currentAlbumId),
            dialogWithBadResultNetworkListener(false) { response: UsersResponseT? ->
                response?.success?.user?.let { list ->
                    if (list.isEmpty()) {
                        participantsRecyclerView?.isVisible = false
                    } else {
                        participantsRecyclerView?.isVisible = true
                        participantsAlbumAdapter.resetData(list)
                    }
                }
            })
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager {
        // Three columns.
        return GridLayoutManager(context, 3)
    }

    /**
     * The empty check is posted so it runs after the adapter is attached. The swipe listener is
     * added only when the list is an RView. Paginate is built without its own loading row.
     */
    override fun applyAdapter() {
        recyclerView?.adapter = albumGridAdapter
        recyclerView?.post { checkEmptyView() }
        (recyclerView as RView?)?.addSwipeListener(this)
        Paginate.with(recyclerView, paginateCallbacks).apply {
            addLoadingListItem(false)
        }.build()
    }

    /**
     * Reloads participants and page 1. Without a stored album the spinner is stopped right away.
     */
    public override fun onRefreshStarted() {
        CurrentAlbumStorage.instance?.allData?.let {
            updateAlbumData(it)
            getGridData(it, true)
        } ?: run { cancelSwipeRefreshing() }
    }

    /**
     * The tag is taken to be the list that holds the clicked cell. AssetsRepo gets that list with
     * the current page and position before the viewer opens.
     */
    override fun onCellClicked(item: AssetInterface, target: Int, tag: Any) {
        AssetsRepo.reset(tag as ArrayList<AssetInterface>)
            .setPagePosition(currentPage, target)

        findNavController().animatedNavigate(AlbumFragmentDirections
                .actionAlbumFragmentToPhotosViewActivity()
        )
    }

    /**
     * show = false turns multi-select off; show = true hides the "to top" button. The return
     * leaves the whole handler while the app bar is collapsed, so in that case neither the overlay
     * nor any action in the same event is handled.
     */
    @Subscribe
    fun onSelectorEventAdapter(event: SelectorEventAdapter) {
        event.show?.let {
            if (!it)
                albumGridAdapter.isMultiSelectorEnable = it
            else
                view?.findViewById<LinearLayout>(R.id.toTop)?.isVisible = false
            if (verticalOffsetAppBar < 0) return
            view?.findViewById<FrameLayout>(R.id.overlay)?.isVisible = it
        }
        // The selected set is read from the adapter. DELETE and FAV are named for analytics; any
        // other type shares and logs an empty action.
        event.type?.also {
            val action = when (it) {
                TypeEvent.DELETE -> {
                    enqDelete(albumGridAdapter.set)
                    "delete"
                }
                TypeEvent.FAV -> {
                    enqFav(albumGridAdapter.set)
                    "favorite"
                }
                else -> {
                    enqShare(albumGridAdapter.set)
                    ""
                }
            }

            Analytics.logEvent(
                "photo_action", arrayOf(
                    "num_items" to albumGridAdapter.set.size,
                    "action_type" to action
                ), true, true
            )
        }
    }

    /**
     * The album id comes from the first item with an external asset. Photos go by id to
     * shareAssetsWatermark. Videos become WatermarkAsset entries built from their own paths, added
     * after the server's list. Multi-select ends on any response, and downloads start only when a
     * list came back.
     */
    private fun enqShare(set: HashSet<AssetInterface>) {
        set.firstOrNull { it.externalAsset() != null }?.externalAsset()?.let { externalAsset ->
            externalAsset.albumId?.let { albumId ->
                val photoIds = ArrayList<String>()
                val videoAssets = ArrayList<WatermarkAsset>()
                set.forEach {
                    val asset = it.externalAsset()
                    if (asset != null) {
                        if (asset.isVid())
                            videoAssets.add(
                                WatermarkAsset(
                                    asset.id,
                                    asset.pathToAsset(),
                                    true
                                )
                            )
                        else asset.id?.let { id -> photoIds.add(id) }
                    }
                }

                enqueue(
                    getClient()?.shareAssetsWatermark(albumId, AssetsIds(photoIds)),
                    dialogWithBadResultNetworkListener { response: BaseResponse<ArrayList<WatermarkAsset>>? ->
                        cancelMultiSelect()
                        response?.success?.let {
                            it.addAll(videoAssets)
                            downloadAssets(it)
                        }
                    })
            }
        }
    }

    /**
     * Downloads every asset to a new local file, at most 5 at a time, then opens a share chooser
     * for all completed files. Earlier downloads are removed first, so only this batch is in the
     * group. isComplete keeps the chooser from opening twice if the group reports completion more
     * than once.
     */
    private fun downloadAssets(watermarkAssets: ArrayList<WatermarkAsset>) {
        showProgressDialog()
        val configuration: FetchConfiguration = FetchConfiguration.Builder(requireContext())
            .setDownloadConcurrentLimit(5)
            .build()
        val list = watermarkAssets.map { asset ->
            val request: Request = Request(
                asset.url!!,
                Uri.fromFile(Utils.createFile(asset.isVideo, null, true))
            )
            request.networkType = NetworkType.ALL
            request.priority = Priority.HIGH
            return@map request
        }
        val fetch: Fetch = Fetch.getInstance(configuration)
        fetch.apply {
            removeAll()
            removeAllWithStatus(Status.COMPLETED)
            enqueue(list,
                Func { })
            addListener(object : AbstractFetchGroupListener() {
                var isComplete = false
                override fun onCompleted(
                    groupId: Int,
                    download: Download, fetchGroup: FetchGroup
                ) {
                    super.onCompleted(groupId, download, fetchGroup)
                    // The group counts as finished only when nothing is still downloading.
                    if (fetchGroup.downloadingDownloads.isEmpty() && !isComplete) {
                        isComplete = true
                        fetch.removeAll()
                        fetch.removeListener(this)
                        fetch.close()
                        val uris = ArrayList<Uri>()
                        fetchGroup.completedDownloads.forEach {
                            // Files are shared as FileProvider content URIs, which the
                            // read-permission flag below lets the receiving app open.
                            uris.add(uriFromFile(it.fileUri.toFile())!!)
                        }
                        val album = CurrentAlbumStorage.allData
                        cancelProgressDialog()

                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                        // A wildcard type, because a batch can mix photos and videos.
                        shareIntent.type = "*/*"
                        shareIntent.putParcelableArrayListExtra(
                            Intent.EXTRA_STREAM, uris
                        )
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "${album?.name ?: ""}:" + "\nhttp://applink.example/get"
                        )
                        // SHARE_CODE makes onActivityResult ignore the chooser's return.
                        startActivityForResult(
                            Intent.createChooser(shareIntent, "Share images"),
                            SHARE_CODE
                        )
                    }
                }

                override fun onCompleted(download: Download) {
                    super.onCompleted(download)

                }

                override fun onError(
                    groupId: Int, download: Download,
                    error: Error,
                    throwable: Throwable?,
                    fetchGroup: FetchGroup
                ) {
                    super.onError(groupId, download, error, throwable, fetchGroup)
                    // An error closes the progress dialog and the downloads; no chooser opens.
                    cancelProgressDialog()
                    fetch.removeListener(this)
                    fetch.close()
                }
            })

        }

    }

    /**
     * Maps a file to a content URI under the app's provider authority. It returns null when
     * FileProvider throws, for example for a file outside the provider's configured paths.
     */
    private fun uriFromFile(file: File): Uri? {
        return try {
            FileProvider.getUriForFile(
                requireContext(),
                "com.branedor.camera.provider", file
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Asks for confirmation first; DeleteSelectedAssetsAction gets this fragment and the set and
     * runs on the positive button. Example: one selected item gives the title "Remove photo", two
     * give "Remove photos".
     */
    private fun enqDelete(set: HashSet<AssetInterface>) {
        val albumName = CurrentAlbumStorage.allData?.name
        activity?.showMessageDialog(
            "Remove ${if (set.size == 1) "photo" else "photos"}",
            "Remove from ‘$albumName'?",
            "Remove", getString(R.string.cancel), true,
            positiveAction = DeleteSelectedAssetsAction(this, set)
        )
    }

    /**
     * Sends the ids of all selected items that have an external asset. Only an ok response marks
     * them as favorites locally. Multi-select ends either way.
     */
    private fun enqFav(set: HashSet<AssetInterface>) {
        set.firstOrNull { it.externalAsset() != null }?.externalAsset()?.albumId?.let { albumId ->
            val assetIds = ArrayList<String>()
            set.forEach {
                it.externalAsset()?.id?.let { id -> assetIds.add(id) }
            }
            enqueue(
                getClient()?.favAssets(albumId, AssetsIds(assetIds)),
                dialogWithBadResultNetworkListener { response: BaseResponse<ResultOk>? ->
                    if (response?.isOk() == true) {
                        set.forEach {
                            it.isFavorite(1)
                        }
                    }
                    cancelMultiSelect()
                })
        }
    }

    /**
     * Posts SelectorEventView(false, 0L) for other subscribers, hides the overlay and turns off
     * selection mode in the adapter.
     */
    internal fun cancelMultiSelect() {
        EventBus.getDefault().post(SelectorEventView(false, 0L))
        view?.findViewById<FrameLayout>(R.id.overlay)?.isVisible = false
        albumGridAdapter.isMultiSelectorEnable = false
    }

    /**
     * Priority 1 puts this ahead of lower-priority subscribers on the same thread mode. The sticky
     * event is removed so the full refresh runs once.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateAssets(event: EventGridUpdate) {
        EventBus.getDefault().removeStickyEvent(event)
        onRefreshStarted()
    }

    /**
     * The help tips are shown at most once: only while the meta flag is set, only when this is the
     * sole fragment in the parent manager, and only on the grid-first case or when no album is
     * stored. The lambda returns the same meta object, which changeAndSaveData then saves with the
     * flag cleared.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_album, menu)
        MetaStorage.instance?.changeAndSaveData {
            if (it.isNeedShowHelpGrid) {
                if (parentFragmentManager.fragments.size == 1) {
                    if (it.isGridFirst || CurrentAlbumStorage.allData == null) {
                        it.isNeedShowHelpGrid = false
                        showHelpTips()
                    }
                }
            }
            it
        }
    }

    /**
     * Only the menu item opens the dialog; every item still goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu) openMenuDialog()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Routes the dialog's chosen id. Album info and the user profile need their stored data, and
     * nothing happens when it is missing.
     */
    private fun openMenuDialog() {
        MenuAlbumDialog.newInstance(deleteViewShow).apply {
            withListener(object : ResultListener<Int> {
                override fun onResult(result: Int) {
                    when (result) {
                        R.id.createAlbum -> {
                            CreateAlbumDialog.newInstance().show(this@AlbumFragment.parentFragmentManager)
                        }
                        R.id.bubble -> showHelpTips()
                        R.id.about -> {
                            this@AlbumFragment.findNavController().animatedNavigate(AlbumFragmentDirections
                                    .actionAlbumFragmentToAboutFragment()
                            )
                        }
                        R.id.info -> CurrentAlbumStorage.instance?.allData?.let {
                            openAlbumInfo(
                                it
                            )
                        }
                        R.id.userProfile -> UserStorage.instance?.allData?.let {
                            this@AlbumFragment.findNavController().animatedNavigate(AlbumFragmentDirections
                                    .actionAlbumFragmentToUserFragment(it)
                            )
                        }
                    }
                }
            })
        }.show(parentFragmentManager)
    }

    /**
     * The result must be an Int: 1 opens the camera, 2 the gallery and 3 invites to the stored
     * album. Other values are ignored.
     */
    fun showWhatNextDialog() {
        WhatNextDialog.newInstance()
            .withListener(object : ResultListener<Any> {
                override fun onResult(result: Any) {
                    when (result as Int) {
                        1 -> openCamera()
                        2 -> openGallery()
                        3 -> CurrentAlbumStorage.allData?.let { invite(it) }
                    }
                }
            })
            .show(parentFragmentManager)
    }

    /**
     * Four tips in a fixed order: the side menu, the first participant row, the start-camera
     * button and the gallery button. Only the last has a "GOT IT" label. If any target is missing,
     * `!!` throws before show(), so the catch prints it and no tip appears.
     */
    private fun showHelpTips() {
        try {
            BubbleShowCaseSequence().addShowCase(
                Tips.generateCase(
                    requireActivity(),
                    "Menu",
                    getString(R.string.help_grid_1),
                    null,
                    sideMenu!!, CreateAlbumAfterTipsListener(this)
                )
            ).addShowCase(
                Tips.generateCase(
                    requireActivity(),
                    "Invite",
                    getString(R.string.help_grid_2),
                    null,
                    participantsRecyclerView?.getChildAt(0)!!,
                    CreateAlbumAfterTipsListener(this)
                )
            ).addShowCase(
                Tips.generateCase(
                    requireActivity(),
                    "Help",
                    getString(R.string.help_grid_3),
                    null,
                    startCamera!!, CreateAlbumAfterTipsListener(this)
                )
            ).addShowCase(
                Tips.generateCase(
                    requireActivity(), "Camera",
                    getString(R.string.help_grid_4),
                    "GOT IT",
                    gallery!!, CreateAlbumAfterTipsListener(this)
                )
            ).show()
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Loads the album from the database on io and navigates on the main thread once it emits. The
     * loaded entity is not passed on, and the subscription is not kept.
     */
    @SuppressLint("CheckResult")
    private fun openAlbumInfo(album: AlbumEntity) {
        DatabaseProvider.client()?.getAlbumByIdRx(album.externalId)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(Consumer<AlbumEntity> {
                findNavController().animatedNavigate(AlbumFragmentDirections.actionAlbumFragmentToAlbumDetailsFragment()
                )
            }, Consumer<Throwable> { it.printStackTrace() })
    }

    /**
     * Binds the logo and the title to the album-details listener. Picasso loads the album image
     * with the cover drawable as placeholder and error image, or the plain cover when no album is
     * stored.
     */
    private fun updateLogo() {
        toolbarLogo()?.let {
            it.setOnClickListener(toolbarClickListener)
            CurrentAlbumStorage.instance?.allData?.let { album ->
                Picasso.get().load(album.image).placeholder(R.drawable.ic_cover)
                    .error(R.drawable.ic_cover).into(it)
            } ?: run {
                Picasso.get().load(R.drawable.ic_cover).into(it)
            }
        }
        baseActivity?.titleClickListener(toolbarClickListener)
    }

    /**
     * Each step here is undone in onStop. A filter other than ALL is dropped on every start and
     * page 1 reloads, so returning to the screen always shows all items.
     */
    override fun onStart() {
        super.onStart()
        updateLogo()
        subscribeTopic()
        initBackLogic()
        view?.findViewById<AppBarLayout>(R.id.appbar)?.addOnOffsetChangedListener(offsetListener)

        if (filterType != GRID_FILTER.ALL) {
            filterType = GRID_FILTER.ALL
            CurrentAlbumStorage.allData?.let { getGridData(it, true) }
        }
    }

    /**
     * This sticky event is not removed, so every later registration receives it again and redraws
     * the logo.
     */
    @Subscribe(sticky = true)
    fun onAlbumUpdated(event: EventAlbumUpdated) {
        updateLogo()
    }

    /**
     * The full redraw also shows asset swaps made by onAssetUpdate, which does not notify the
     * adapter. It is skipped in incognito mode.
     */
    override fun onResume() {
        super.onResume()
        if (!UserStorage.isIncognito) albumGridAdapter.notifyDataSetChanged()
    }

    /**
     * The topic name is a fixed prefix plus the album's external id. The id is kept in
     * topicAlbumId so onStop and onAlbumChanged can leave the same topic.
     */
    private fun subscribeTopic() {
        CurrentAlbumStorage.instance?.allData?.externalId?.let {
            topicAlbumId = it
            FirebaseMessaging.getInstance().subscribeToTopic("AlbumTopic$it")
                .addOnCompleteListener { }
        }
    }

    private fun unsubscribeTopic(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("AlbumTopic$topic")
            .addOnCompleteListener { }
    }

    /**
     * A new callback is registered on each start. When the meta flag is true or missing, back
     * opens the camera once, and the callback disables and removes itself so the next back uses
     * default handling. Only an explicit false closes the whole task. Example: with no meta data,
     * `null != false` is true, so back opens the camera.
     */
    private fun initBackLogic() {
        backCallback = requireActivity().onBackPressedDispatcher.addCallback {
            if (MetaStorage.allData?.showCloseDialogForCamera != false) {
                onSwipeLeft()
                isEnabled = false
                remove()
            } else activity?.finishAffinity()
        }
    }

    /**
     * Leaves the push topic and clears the stored id, so onAlbumChanged will not resubscribe while
     * stopped. It also drops the back callback and the app bar listener added in onStart.
     */
    override fun onStop() {
        super.onStop()
        topicAlbumId?.let {
            unsubscribeTopic(it)
        }
        topicAlbumId = null
        backCallback?.remove()
        view?.findViewById<AppBarLayout>(R.id.appbar)?.removeOnOffsetChangedListener(offsetListener)
    }

    /**
     * The unsynced stream is disposed here rather than in onStop, so it keeps updating the grid
     * while the fragment is stopped but not destroyed.
     */
    override fun onDestroy() {
        unSyncAssetsDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * A left swipe behaves like the camera button, including the incognito and permission checks.
     */
    override fun onSwipeLeft() {
        openCamera()
    }

    /**
     * Logs the swipe gesture, then opens the drawer.
     */
    override fun onSwipeRight() {
        Analytics.logEvent("my_albums", arrayOf("gesture" to "swipe"))
        openDrawer()
    }

    /**
     * The clear buttons share the dialog path with their labels; updateUIForFilter and
     * updateUIForSort replace these listeners while a filter or TAKEN sort is active. "To top"
     * scrolls to the first cell, expands the bar and, when highlighted, clears the highlight and
     * refreshes.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.sideMenu -> {
                Analytics.logEvent("my_albums", arrayOf("gesture" to "click_icon"))
                openDrawer()
            }
            R.id.filter,
            R.id.cleanFilter -> openFilterDialog()
            R.id.sort,
            R.id.cleanSort -> openSortDialog()
            R.id.toTop -> {
                recyclerView?.smoothScrollToPosition(0)
                view?.findViewById<AppBarLayout>(R.id.appbar)?.setExpanded(true)
                if (view?.findViewById<LinearLayout>(R.id.toTop)?.tag == true) {
                    highlightTop(false)
                    onRefreshStarted()
                }
            }
        }
    }

    companion object {
        /**
         * Request code for the share chooser started in downloadAssets, which onActivityResult
         * skips.
         */
        const val SHARE_CODE = 301
    }
}
