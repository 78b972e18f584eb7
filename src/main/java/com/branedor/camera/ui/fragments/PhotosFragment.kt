/*
 * Shows a full-screen, swipeable viewer over the assets held in AssetsRepo, one page per photo or
 * video, with a toolbar and info panel describing the asset in view. The ViewPager2 adapter reads
 * AssetsRepo directly, and the page-change callback keeps AssetsRepo.position and the asset
 * property in step; assigning asset redraws the info panel through applyData. When the user nears
 * the end of the loaded list, checkPageState requests the next server page and appends it to
 * AssetsRepo. Upload events from the bus swap offline assets for their uploaded copies at the same
 * index. Download, share and set-as-profile all go through downloadAsset, which lazily creates one
 * Fetch instance that onDestroy closes.
 */
package com.branedor.camera.ui.fragments

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.branedor.camera.App
import com.branedor.camera.R
import com.branedor.camera.bus.EventAssetLoaded
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.dialogWithBadResultNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.models.pojo.Meta
import com.branedor.camera.rest.models.requests.AssetsIds
import com.branedor.camera.rest.models.requests.UpdateAssetRequest
import com.branedor.camera.ui.adapters.AssetInterface
import com.branedor.camera.ui.dialogs.MenuAssetDialog
import com.branedor.camera.ui.views.BranedorVideoControllers
import com.branedor.camera.utils.Analytics
import com.branedor.camera.utils.checkPermissions
import com.branedor.common.adapters.RVClickListenerTag
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.extensions.animatedNavigate
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.fragments.BaseFragment
import com.branedor.common.utils.Utils
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener
import com.devbrackets.android.exomedia.listener.OnErrorListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.github.chrisbanes.photoview.PhotoView
import com.theartofdev.edmodo.cropper.CropImage
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Func
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Serves as its own click listener for the share, trash, edit, details and message views; the
 * RVClickListenerTag callback is left empty.
 */
class PhotosFragment : BaseFragment(), RVClickListenerTag<AssetInterface>, View.OnClickListener {

    override fun getLayoutRes(): Int = R.layout.fragment_photos

    override fun isDrawerLocked(): Boolean = true

    override fun navArrowRes(): Int = R.drawable.ic_back_white

    override fun shouldShowBackButton(): Boolean = true

    override fun useEventBus(): Boolean = true

    /**
     * Created by the first downloadAsset call and shared by every later download. Each download
     * listener removes itself from it when its download completes or fails.
     */
    private var fetch: Fetch? = null

    override var title: String? = null
        get() {
            field = CurrentAlbumStorage.instance?.allData?.name ?: ""
            return field
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called, and fav and menuItem stay null.
        setHasOptionsMenu(true)
    }

    /**
     * loading is true while a page request is in flight, which stops checkPageState from starting
     * a second one. loaded turns true once a page returns fewer than Meta.LIMIT assets, and after
     * that no more pages are requested.
     */
    var loading = false
    var pager: ViewPager2? = null
    /**
     * Holds no list of its own; every count and bind reads AssetsRepo, so any change to the repo
     * needs a matching notify call.
     */
    val adapter = ViewPagerAdapter()
    var loaded = false
    var asset: AssetInterface? = null
        set(value) {
            field = value
            applyData(view ?: return, field ?: return)
        }
    /**
     * The overflow entry from menu_asset. It is shown only for uploaded assets, both here and in
     * onPrepareOptionsMenu.
     */
    var menuItem: MenuItem? = null
    var shareView: View? = null
    var trashView: View? = null

    override fun hideNavIcon(): Boolean = false


    /**
     * Stays null until onCreateOptionsMenu runs, so checkFavState calls made before then change
     * nothing.
     */
    private var fav: MenuItem? = null
    var album: AlbumEntity? = null

    override fun initViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbarPhotosView)
        initToolbarForFragment(true, toolbar)


        view.findViewById<TextView>(R.id.toolbarTitle)?.text = CurrentAlbumStorage.instance?.allData?.name ?: ""

        bottomInfoContainer = view.findViewById(R.id.bottomContainer)
        topHoverContainer = view.findViewById(R.id.toolbarHoverLayoutPhotosView)
        // The !! throws when no current album is stored, so an album must be chosen before this
        // screen opens.
        album = CurrentAlbumStorage.instance?.allData!!

        toolbarBackgroundColor(R.color.gray76_alpha)
        toolbarTitleColor(Color.WHITE)
        // Any exception from take or applyData returns from initViews before the edit listener and
        // the pager are set up.
        try {
            asset = AssetsRepo.take(AssetsRepo.position)
            applyData(view, asset!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        view.findViewById<View>(R.id.edit)?.setOnClickListener(this)

        pager = view.findViewById(R.id.pager)
        // Registered before the adapter is attached. Each selected page updates the shared
        // position, the current asset, the menu items, and possibly the next page load.
        pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                AssetsRepo.position = position
                asset = AssetsRepo.take(position)

                // The overflow menu is shown for uploaded assets only. Offline assets also hide
                // the star, while uploaded ones show it filled or empty through checkFavState.
                menuItem?.isVisible = asset?.isExternalAsset() ?: false

                if (asset?.isExternalAsset() == false) {
                    fav?.isVisible = false
                } else {
                    checkFavState(asset?.isFav() ?: false)
                }

                checkPageState(position)
            }
        })

        // The adapter is attached first so the saved position exists when setCurrentItem runs. The
        // jump is not smooth, so the viewer opens straight on the stored asset.
        pager?.adapter = adapter
        pager?.setCurrentItem(AssetsRepo.position, false)

    }

    private fun applyData(mView: View? = view, asset: AssetInterface) {
        // The user counts as the author only for an uploaded asset whose owner id matches the
        // stored user's id. Only then are the edit icon and the details/message click targets
        // active.
        val isAuthor = asset.isExternalAsset() && asset.ownerId() == UserStorage.instance?.allData?.id

        mView?.findViewById<ImageView>(R.id.edit)?.isVisible = isAuthor
        mView?.findViewById<TextView>(R.id.ownerName)?.text = asset.owner()
        mView?.findViewById<TextView>(R.id.created)?.text = asset.created()
        mView?.findViewById<TextView>(R.id.posted)?.text = asset.posted()
        mView?.findViewById<TextView>(R.id.details)?.isVisible = !asset.details().isNullOrEmpty()
        mView?.findViewById<TextView>(R.id.details)?.text = asset.details()

        // The message line appears only when there are no details and the user is the author. For
        // example, an author with empty details sees it, while a non-author with empty details
        // sees neither line.
        mView?.findViewById<TextView>(R.id.message)?.isVisible = if (!asset.details().isNullOrEmpty()) false else isAuthor

        // Passing null removes any listener left from a previously bound asset, so non-authors
        // cannot reach the editor through onClick's else branch.
        mView?.findViewById<TextView>(R.id.details)?.setOnClickListener(if (isAuthor) this else null)
        mView?.findViewById<TextView>(R.id.message)?.setOnClickListener(if (isAuthor) this else null)

        checkFavState(asset.isFav())

        shareView = mView?.findViewById(R.id.share)
        trashView = mView?.findViewById(R.id.trash)

        shareView?.isVisible = asset.isExternalAsset()
        // canDelete reads the asset property rather than this method's parameter. Every caller
        // here assigns that property to the same asset first.
        trashView?.isVisible = canDelete()

        // The tags store the asset on the buttons, but onClick acts on the asset property, not on
        // these tags.
        trashView?.tag = asset
        shareView?.tag = asset

        trashView?.setOnClickListener(this)
        shareView?.setOnClickListener(this)
    }

    /**
     * Only uploaded assets can be deleted. An album admin may delete any of them, and anyone else
     * only their own.
     */
    fun canDelete(): Boolean {
        val isAdmin = album?.isAdmin() == true
        val isExternal = this.asset?.isExternalAsset() ?: false
        val isAuthor = this.asset?.ownerId() == UserStorage.instance?.allData?.id

        // Example: an admin viewing an uploaded photo by someone else gets true. A non-admin
        // viewing that photo gets false. Any offline asset gets false, whatever the role.
        return isExternal && if (isAdmin) {
            true
        } else {
            isAuthor
        }
    }

    /**
     * Runs on an EventBus background thread. The AssetsRepo.set call happens on that thread, while
     * the asset reassignment and the adapter notify are posted to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onReceiveUploadEvent(eventAssetLoaded: EventAssetLoaded) {

        // Events for another album are ignored by comparing the first asset's album id with the
        // event's externalAlbumId. An empty repo skips the check, and the loop then finds nothing.
        val first = AssetsRepo.all().firstOrNull()
        if (first != null && first.albumId() != eventAssetLoaded.assetEntity.externalAlbumId) return


        // The matching offline asset is replaced at the same index, so pager positions do not
        // shift when an upload finishes.
        AssetsRepo.all().forEachIndexed { i, item ->
            if (!item.isExternalAsset() && item.id() == eventAssetLoaded.assetEntity.id()) {
                // If the replaced asset is the one on screen, reassigning asset runs applyData
                // again, which switches the panel to the uploaded copy's owner, dates and buttons.
                if (asset == item) {
                    runOnUIThread {
                        asset = eventAssetLoaded.externalAsset
                    }
                }
                AssetsRepo.set(i, eventAssetLoaded.externalAsset)
                runOnUIThread {
                    try {
                        // Exceptions from the notify are swallowed, so a failed refresh only
                        // leaves the old page drawn.
                        adapter.notifyItemChanged(i)
                    } catch (e: Exception) {

                    }
                }
                // Only the first matching asset is replaced.
                return
            }

            // Offline assets come first; stop at the first uploaded one
            if (item.isExternalAsset()) return
        }
    }

    private fun checkPageState(position: Int) {
        // Example: with 40 assets loaded, position 38 gives 40 - 38 = 2 < 3, so the page counter
        // is raised and getData runs, while position 37 gives 3 and does nothing. getData lowers
        // the counter again if the request fails.
        if (AssetsRepo.size() - position < 3 && !loaded && !loading) {
            AssetsRepo.page++
            getData()
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Rebinds the page in view each time the screen starts again. Exceptions from the
            // notify are swallowed.
            adapter.notifyItemChanged(AssetsRepo.position)
        } catch (e: Exception) {

        }
        // The viewer's own toolbar takes the place of the activity's while this screen is started.
        baseActivity?.toolbarHoverView?.isVisible = false
    }

    override fun onStop() {
        super.onStop()
        baseActivity?.toolbarHoverView?.isVisible = true
    }

    private fun checkFavState(isFav: Boolean) {
        // Always makes the star visible; callers hide it separately for offline assets.
        fav?.isVisible = true
        fav?.setIcon(if (isFav) R.drawable.ic_star_fav else R.drawable.ic_star)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_asset, menu)
        menuItem = menu.findItem(R.id.menu)
        fav = menu.findItem(R.id.fav)
        // If an asset was already set before the menu existed, the star shows its state straight
        // away.
        asset?.let { checkFavState(it.isFav()) }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Runs after onCreateOptionsMenu, so for an offline asset both items end up hidden, even
        // though checkFavState showed the star.
        menuItem?.isVisible = asset?.isExternalAsset() ?: false
        fav?.isVisible = asset?.isExternalAsset() ?: false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fav -> {
                // Sends the opposite of the current state. The local flag and icon change only
                // after an OK response: a photo that is not a favourite sends true, and on success
                // it gets isFavorite(1) and the filled star.
                val fav = asset?.isFav() ?: false

                enqueue(getClient()?.favAsset(asset?.externalAsset()?.albumId ?: "", asset?.externalAsset()?.id ?: "", UpdateAssetRequest(!fav)), dialogNetworkListener(false) {
                    if (it?.isOk() == true) {
                        asset?.isFavorite(if (!fav) 1 else 0)
                        checkFavState(!fav)
                    }
                })
            }
            R.id.menu -> {
                showMenuDialog()
            }
        }

        // Both branches still fall through to the base handler, so its return value decides
        // whether the selection counts as consumed.
        return super.onOptionsItemSelected(item)
    }

    override fun onCellClicked(item: AssetInterface, target: Int, tag: Any?) {

    }

    private fun getData() {
        // A page counter of 0 is treated as the first page.
        if (AssetsRepo.page == 0) AssetsRepo.page = 1

        loading = true
        // Both !! throw when no album or user data is stored.
        val album = CurrentAlbumStorage.instance?.allData!!
        val user = UserStorage.instance?.allData!!

        // The user id is sent only when AssetsRepo.callType is non-null, together with that
        // filter; with no filter, both are null. A missing list in the response takes the run
        // branch, which undoes the page increment made in checkPageState.
        enqueue(
            listener = dialogWithBadResultNetworkListener(false) {
                it?.success?.assets?.let { list ->
                    loaded = list.size < Meta.LIMIT

                    AssetsRepo.addAll(list)

                    // The whole set is refreshed because the new assets were appended to the
                    // shared repo the adapter reads.
                    adapter.notifyDataSetChanged()
                    loading = false
                } ?: run {
                    // A failed page, or one with no list, is asked for again on the next swipe
                    AssetsRepo.page--
                    loading = false
                }
            },
            call = getClient()?.albumGrid(
                album.externalId,
                AssetsRepo.callType?.let { user.id },
                filter = AssetsRepo.callType,
                page = AssetsRepo.page
            )
        )
    }

    private fun showMenuDialog() {
        // Edit rights come from the album admin flag, and author status from comparing owner and
        // user ids. With no current asset the dialog is told it is a video.
        val canEdit = album?.isAdmin() == true
        val isAuthor = asset?.ownerId() == UserStorage.instance?.allData?.id

        val dialog = MenuAssetDialog.newInstance(canEdit, isAuthor, asset?.isVid() ?: true)
        dialog.withListener(PhotosMenuListener(this))
        dialog.show(parentFragmentManager)
    }

    private fun deleteItem(item: AssetInterface?) {
        // Asks for confirmation first. The request then carries a single asset id, or an empty
        // string when item is null.
        activity?.showMessageDialog(
            "Remove ${if (item?.isVid() == true) "video" else "photo"}",
            "Remove from ‘${album?.name}'?",
            positiveButtonText = "Remove",
            cancelable = true,
            positiveAction = {
                val assetRequest = AssetsIds(arrayListOf(item?.id() ?: ""))

                enqueue(
                    listener = dialogNetworkListener {
                        // The asset is removed only after the server call succeeds, then the pager
                        // is refreshed from the repo.
                        item?.let(AssetsRepo::remove)
                        adapter.notifyDataSetChanged()

                        if (AssetsRepo.size() == 0) {
                            // Deleting the last remaining asset leaves the viewer.
                            back()
                        } else {
                            // Deleting from the middle keeps the same index, so the next asset
                            // slides in. Deleting the last one clamps the index: with 5 assets at
                            // position 4, the size becomes 4, and position 4 == 4 becomes 3.
                            if (AssetsRepo.position == AssetsRepo.size()) AssetsRepo.position--
                            if (AssetsRepo.position < 0) AssetsRepo.position = 0
                            pager?.setCurrentItem(AssetsRepo.position, false)
                            // The current asset and panel are refreshed for the new position, and
                            // checkPageState may load more if the list is now near its end.
                            asset = AssetsRepo.take(AssetsRepo.position)
                            applyData(view, asset!!)
                            checkPageState(AssetsRepo.position)
                        }
                    },
                    call = getClient()?.deleteAssets(album?.externalId ?: "", assetRequest)
                )
            }
        )
    }

    /**
     * Saves the file to the public Downloads directory (toTemp false), with isVideo left at its
     * default of false.
     */
    fun downloadFile() {
        if (asset?.pathToAsset() == null) return

        downloadAsset(asset?.pathToAsset() ?: return, object : AbstractFetchListener() {
            override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
                super.onStarted(download, downloadBlocks, totalBlocks)
                // The progress dialog is shown only once the download actually starts.
                showProgressDialog()
            }

            override fun onCompleted(download: Download) {
                super.onCompleted(download)
                cancelProgressDialog()
                // The listener detaches itself from the shared Fetch instance on completion.
                fetch?.removeListener(this)
                val file = download.fileUri.toFile()
                if (file.exists()) {
                    // Utils.postInfo runs only when App.appContext is set. The toast is posted
                    // sticky, so a subscriber that registers later still receives it.
                    App.appContext?.let { Utils.postInfo(file, it) }
                    EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.download_complete)))
                }
            }

            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                super.onError(download, error, throwable)
                cancelProgressDialog()
                fetch?.removeListener(this)
            }
        }, false, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
    }

    private fun shareAssetFile() {
        // Videos are downloaded from their own path. Photos first go through shareAssetsWatermark,
        // and only the url of the first returned entry is downloaded, so an empty list or a
        // missing url shares nothing.
        if (asset?.isVid() == true) {
            downloadForShare(asset?.pathToAsset() ?: return, true)
        } else {
            enqueue(
                call = getClient()?.shareAssetsWatermark(asset?.albumId() ?: "", AssetsIds(arrayListOf(asset?.id() ?: ""))),
                listener = dialogWithBadResultNetworkListener {
                    it?.success?.getOrNull(0)?.let { asset ->
                        asset.url?.let {
                            downloadForShare(it, false)
                        }
                    }
                })
        }
    }

    private fun downloadForShare(url: String, isVideo: Boolean) {
        // Downloads to a temporary file (toTemp defaults to true), passing isVideo on to
        // Utils.createFile, then opens the share sheet once the file exists.
        downloadAsset(url, object : AbstractFetchListener() {
            override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
                super.onStarted(download, downloadBlocks, totalBlocks)
                showProgressDialog()
            }

            override fun onCompleted(download: Download) {
                super.onCompleted(download)
                cancelProgressDialog()
                fetch?.removeListener(this)
                val file = download.fileUri.toFile()
                if (file.exists()) {
                    shareFile(file)
                }
            }

            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                super.onError(download, error, throwable)
                cancelProgressDialog()
                fetch?.removeListener(this)
            }
        }, isVideo = isVideo)
    }

    private fun shareFile(file: File) {
        // Builds an ACTION_SEND intent with a wildcard type, the file's content uri as the stream,
        // and the album name as the text. Nothing is sent when uriFromFile returns null.
        val share = Intent(Intent.ACTION_SEND)
        val album = CurrentAlbumStorage.allData

        uriFromFile(file)?.let {
            share.type = "*/*"

            share.putExtra(Intent.EXTRA_STREAM, it)
            share.putExtra(Intent.EXTRA_TEXT, "${album?.name ?: ""}\nhttp://app-link.example/share")
            startActivity(Intent.createChooser(share, "Share"))
        }
    }

    fun setAsProfile() {
        if (asset?.pathToAsset() == null) return

        // The progress dialog is shown before the download starts, which is why onStarted below is
        // left empty here instead of showing it a second time.
        showProgressDialog()
        downloadAsset(asset?.pathToAsset() ?: return, object : AbstractFetchListener() {
            override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {

            }


            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                super.onError(download, error, throwable)
                cancelProgressDialog()
                fetch?.removeListener(this)
            }

            override fun onCompleted(download: Download) {
                cancelProgressDialog()
                fetch?.removeListener(this)
                // The crop screen is started for this fragment, so its result arrives in
                // onActivityResult. context!! throws if the fragment is detached.
                CropImage.activity(download.fileUri).start(context!!, this@PhotosFragment)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the crop request code is handled. A successful crop uploads the cropped file as the
        // avatar, and a crop error is only printed.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val uri = result.uri
                updateUserAvatar(uri.toFile())
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.error.printStackTrace()
            }
        }
    }

    private fun updateUserAvatar(localFile: File) {
        // On success the returned user is stored through UserStorage and a sticky toast is posted.
        // The first argument to updateUser is sent as null.
        enqueue(
            listener = dialogNetworkListener {
                it?.success?.let {
                    EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.profile_photo_update)))
                    UserStorage.instance?.let { storage ->
                        storage.saveData(it)
                    }
                }
            },
            call = getClient()?.updateUser(null, Utils.prepareImage(localFile))
        )
    }

    private fun uriFromFile(file: File): Uri? {
        return try {
            // FileProvider throws IllegalArgumentException for a file outside the paths configured
            // for this authority. Any exception here is printed and turned into null, which makes
            // shareFile do nothing.
            FileProvider.getUriForFile(requireContext(), "com.branedor.camera.provider", file)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun downloadAsset(
        url: String,
        listener: FetchListener,
        toTemp: Boolean = true,
        file: File? = null,
        isVideo: Boolean? = false
    ) {
        // Only the first call's configuration is used. The Fetch instance is then reused for the
        // fragment's lifetime, and closed when the fragment is destroyed.
        val fetchConfiguration: FetchConfiguration = FetchConfiguration.Builder(requireContext())
            .setDownloadConcurrentLimit(3)
            .build()

        if (fetch == null) {
            fetch = Fetch.getInstance(fetchConfiguration)
        }

        // The target file comes from Utils.createFile, where a null isVideo is treated as false.
        // Downloads may use any network type and are queued at high priority.
        val request = Request(url, Uri.fromFile(Utils.createFile(isVideo ?: false, file, toTemp)))
        request.networkType = NetworkType.ALL
        request.priority = Priority.HIGH

        // The enqueue callback is empty; progress is reported only through the listener added
        // afterwards.
        fetch?.enqueue(request, object : Func<Request> {
            override fun call(result: Request) {
            }
        })
        fetch?.addListener(listener)
    }

    override fun onDestroy() {
        // Closes the shared downloader before the base class tears the fragment down.
        fetch?.close()
        super.onDestroy()
    }

    /**
     * Both are assigned in initViews and faded in and out by showDetails.
     */
    var topHoverContainer: View? = null
    var bottomInfoContainer: View? = null

    override fun onClick(v: View) {
        when (v.id) {
            R.id.share -> {
                // Sharing writes a downloaded file, so it runs only after the storage permission
                // check passes, and only when an asset is set.
                checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    if (asset != null) {
                        shareAssetFile()
                        Analytics.logEvent("photo_action", arrayOf("action_type" to "share"), true, true)
                    }
                }
            }
            R.id.trash -> {
                // The delete event is logged before the confirmation dialog, so it is counted even
                // if the user cancels.
                Analytics.logEvent("photo_action", arrayOf("action_type" to "delete"), true, true)
                deleteItem(asset)
            }
            else -> {
                // Every other view given this listener (edit, details, message) opens the photo
                // details editor.
                Analytics.logEvent("photo_action", arrayOf("action_type" to "photo_description"), true, true)
                findNavController().animatedNavigate(PhotosFragmentDirections.actionPhotosFragmentToEditPhotoDetailsFragment(), true)
            }
        }
    }

    /**
     * Item count and view type both come from AssetsRepo. The view type is the layout resource id
     * itself, so onCreateViewHolder can inflate it directly.
     */
    inner class ViewPagerAdapter : RecyclerView.Adapter<ViewPagerAdapter.PagerVH>() {
        val fragment = this@PhotosFragment

        override fun onViewDetachedFromWindow(holder: PagerVH) {
            super.onViewDetachedFromWindow(holder)
            // Pauses a video when its page leaves the window. Because release on detach is turned
            // off in onBindViewHolder, the player is paused rather than released.
            holder.videoView?.pause()
        }

        override fun getItemCount(): Int = AssetsRepo.size()

        fun showDetails(forcedShowHide: Boolean? = null) {
            // true or false forces the panels in or out, and null toggles them. Every fade lasts
            // 100 ms, and the share and trash buttons change clickability only when the trash fade
            // ends.
            if (forcedShowHide != null) {
                topHoverContainer?.animate()?.alpha(if (forcedShowHide) 1f else 0f)?.setDuration(100)?.start()
                bottomInfoContainer?.animate()?.alpha(if (forcedShowHide) 1f else 0f)?.setDuration(100)?.start()

                shareView?.animate()?.alpha(if (forcedShowHide) 1f else 0f)?.setDuration(100)?.start()
                trashView?.animate()?.alpha(if (forcedShowHide) 1f else 0f)?.setDuration(100)?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Hidden buttons must not react to taps
                        shareView?.isClickable = forcedShowHide
                        trashView?.isClickable = forcedShowHide
                    }
                })?.start()

            } else {
                // Visibility is judged only by the top container: exactly 0 alpha counts as
                // hidden, and any other value counts as shown.
                val hidden = topHoverContainer?.alpha == 0f
                topHoverContainer?.animate()?.alpha(if (hidden) 1f else 0f)?.setDuration(100)?.start()
                bottomInfoContainer?.animate()?.alpha(if (hidden) 1f else 0f)?.setDuration(100)?.start()

                shareView?.animate()?.alpha(if (hidden) 1f else 0f)?.setDuration(100)?.start()
                trashView?.animate()?.alpha(if (hidden) 1f else 0f)?.setDuration(100)?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Hidden buttons must not react to taps
                        shareView?.isClickable = hidden
                        trashView?.isClickable = hidden
                    }
                })?.start()
            }
        }

        override fun onBindViewHolder(holder: PagerVH, position: Int) {
            val view = holder.itemView

            // Each bind reads the asset fresh from the repo, so an asset swapped by an upload
            // event is picked up after notifyItemChanged.
            val asset = AssetsRepo.take(position)

            // The offline marker shows for assets that are not yet uploaded.
            holder.offlineIcon?.isVisible = !asset.isExternalAsset()

            if (asset.isVid()) {
                // A new controls view is set on every bind. Tapping the play layout toggles the
                // info panels in the same way as tapping a photo.
                holder.videoView?.setControls(BranedorVideoControllers(holder.itemView.context))
                holder.playLayout?.setOnClickListener {
                    showDetails()
                }

                holder.play?.tag = asset.pathToAsset()

                holder.videoView?.apply {
                    setReleaseOnDetachFromWindow(false)
                    videoControlsCore?.showLoading(true)
                }

                // The play button starts hidden while the video prepares, with the loading
                // indicator shown above it.
                holder.play?.isVisible = false
                holder.videoView?.setVideoURI(Uri.parse(asset.pathToAsset()))
                holder.videoView?.setOnPreparedListener(PagerPreparedListener(asset, this, position, holder))
                holder.videoView?.setOnBufferUpdateListener(OnBufferUpdateListener { })
                holder.videoView?.setOnErrorListener(OnErrorListener {
                    it.printStackTrace()
                    false
                })
                holder.videoView?.setOnCompletionListener(PagerCompletionListener(this, position, holder))

                holder.play?.setOnClickListener(PagerPlayClickListener(this, position, holder))
            }

            // findViewById returns null when a layout lacks the id, so this block runs only for
            // layouts that contain a photoView.
            holder.photoView?.apply {
                setOnClickListener {
                    showDetails()
                }

                // The thumbnail url inserts -tbn next to the extension. Example: a.jpg becomes
                // a-tbn.jpg, and a.png becomes a.png-tbn. A path with no dot yields an extension
                // that is not found in the path, so the thumbnail url equals the full url.
                val extension = asset.pathToAsset()?.split(".")?.lastOrNull()?.let { ".$it" } ?: ""
                val thumbUrl = if (extension == ".jpg" || extension == ".mp4") {
                    asset.pathToAsset()?.replace(extension, "-tbn" + extension, false)
                } else {
                    asset.pathToAsset()?.replace(extension, "$extension-tbn", false)
                }

                // The spinner is shown until Glide reports either success or failure.
                holder.progressBar?.visibility = View.VISIBLE

                Glide.with(holder.itemView)
                    .load(asset.pathToAsset())
                    .apply(RequestOptions().dontAnimate())
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            holder.progressBar?.visibility = View.GONE
                            // Returning false lets Glide set the error placeholder itself; the
                            // same holds for the success callback below.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Hides the spinner once the full image is ready. The thumbnail
                            // request shows the -tbn url while the full image loads, and
                            // waitForLayout makes the view target wait for layout before taking
                            // its size.
                            holder.progressBar?.visibility = View.GONE
                            return false
                        }
                    })
                    .thumbnail(Glide.with(holder.itemView).load(thumbUrl))
                    .into(this)
                    .waitForLayout()

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerVH {
            return PagerVH(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        }

        override fun getItemViewType(position: Int): Int {
            // Videos use item_video and everything else uses item_photo_zoom.
            return if (AssetsRepo.take(position).isVid()) R.layout.item_video else R.layout.item_photo_zoom
        }

        inner class PagerVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Each lookup is null when the inflated layout lacks that id, which is why the adapter
             * reaches every field through safe calls.
             */
            val photoView = itemView.findViewById<PhotoView>(R.id.photoView)
            val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
            val offlineIcon = itemView.findViewById<View>(R.id.offlineIcon)
            val play = itemView.findViewById<View>(R.id.play)
            val playLayout = itemView.findViewById<View>(R.id.playLayout)
            val videoView = itemView.findViewById<VideoView>(R.id.videoView)
        }
    }

}
