/*
 * Lets the user pick one or more albums as targets, either for media shared in from another app
 * or, when started with INTERNAL_COPY, for copying an existing asset. onCreate reads the mode and
 * wires the toolbar's first menu item to the matching action, and updateCounter keeps that item
 * and the title in step with the adapter's selected ids. The album list is filled by two database
 * streams held in albumsStreams, plus a server fetch that writes albums back into the database.
 * Shared files are prepared and uploaded one by one, with progress, failure and completion posted
 * as sticky EventBus events; the bus is registered only between onStart and onStop.
 */
package com.branedor.camera.ui.main

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.branedor.camera.R
import com.branedor.camera.bus.EventChangeAlbum
import com.branedor.camera.bus.EventLoaderProblem
import com.branedor.camera.bus.EventProcessing
import com.branedor.camera.bus.EventUpdateAlbumPage
import com.branedor.camera.camera.fragments.CameraHandler
import com.branedor.camera.managers.PostManager
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.dialogFullNetworkListener
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.requests.CopyRequest
import com.branedor.camera.rest.models.responses.AlbumsResponse
import com.branedor.camera.ui.adapters.ReceiverAlbumAdapter
import com.branedor.camera.ui.dialogs.CreateAlbumDialog
import com.branedor.camera.ui.dialogs.ShareUploadDialog
import com.branedor.camera.utils.Analytics
import com.branedor.camera.utils.checkPermissions
import com.branedor.common.activity.BaseActivity
import com.branedor.common.adapters.RVClickListener
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.rest.BaseResponse

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ReceiverActivity : BaseActivity(), RVClickListener<AlbumEntity> {

	companion object {
		/**
		 * Boolean extra that switches the screen into copy mode.
		 */
		const val INTERNAL_COPY = "INTERNAL_COPY"
		/**
		 * Extra holding the pair of post id and result id, read only in copy mode.
		 */
		const val INTERNAL_DATA = "INTERNAL_DATA"
	}

	/**
	 * First toolbar menu item, visible only while at least one album is selected.
	 */
	private var postingItem: MenuItem? = null

	var albumsAdapter: ReceiverAlbumAdapter? = null

	var isCopyLogic = false

	/**
	 * Post id and result id for copy mode; stays null in share mode.
	 */
	private var data: Pair<String?, String?>? = null

	/** The album list's database streams; each reload replaces them. */
	private val albumsStreams = CompositeDisposable()

	override fun findToolbar(): Toolbar? = findViewById(R.id.actReceiverToolbar)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_receiver)

		isCopyLogic = intent.getBooleanExtra(INTERNAL_COPY, false)

		if (isCopyLogic){
			// Copy mode expects a Pair under INTERNAL_DATA; either element may be null and is
			// checked again before posting.
			data = intent.getSerializableExtra(INTERNAL_DATA) as Pair<String?, String?>
			findViewById<Toolbar>(R.id.actReceiverToolbar)?.title = getString(R.string.copy_to)
		}

		initViews()

		findViewById<Toolbar>(R.id.actReceiverToolbar)?.setNavigationOnClickListener { onBackPressed() }

		// Item 0 is taken directly, so the toolbar must already carry a menu by this point.
		postingItem = findViewById<Toolbar?>(R.id.actReceiverToolbar)?.menu?.getItem(0)
		postingItem?.setOnMenuItemClickListener {
			if (isCopyLogic) postInternalToAlbums()
			else checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) { processFiles() }
			true
		}
		// Nothing is selected yet, so this sets the default title and hides the post item.
		updateCounter()
	}

	/**
	 * Copies the asset to every selected album and closes the screen on success; it returns early
	 * if either id is missing.
	 */
	private fun postInternalToAlbums() {
		val (postId, resultId) = data?.takeIf { it.first != null && it.second != null } ?: return	// CHECK IF VALUES ARE IN PLACE

		val albumIds: ArrayList<String> = arrayListOf()
		// Copies the selected ids into a new list for the request body.
		albumIds.addAll(albumsAdapter?.setIds ?: arrayListOf())

		enqueue(
			getClient().copyAssetToAlbum(postId!!, resultId!!, CopyRequest(albumIds)),
			dialogNetworkListener { _: ResponseBody? ->
				EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.copied)))
				// The toast is posted sticky, so a subscriber that registers after this screen
				// closes still receives it.
				onBackPressed()
			}
		)

	}

	/**
	 * Runs only when the launching intent carries clip data and at least one album is selected.
	 * CameraHandler turns the shared media into assets, then each asset is prepared by PostManager
	 * and its file is uploaded to the returned URL.
	 */
	private fun processFiles() {
		var totalItemsExternal: Disposable? = null
		val existingAlbumIds = albumsAdapter?.setIds

		intent?.let { intent ->
			if ((intent.clipData?.itemCount ?: 0) > 0 && !existingAlbumIds.isNullOrEmpty()) {
				// Count of finished uploads, shared by the per-asset success callbacks.
				var totalItems = 0
				val dialog = ShareUploadDialog.newInstance().show(supportFragmentManager)

				CameraHandler.initInstance().processIntentMediaFiles(intent, existingAlbumIds) { assets ->

					// ANALYTICS
					Thread {
						// Reads adapter data and logs on a separate thread rather than in the
						// callback itself.
						albumsAdapter?.getAllData()?.let { allAlbums ->
							allAlbums["sync"]?.toMutableList()?.apply {
								// Keeps only synced albums whose externalId is among the selected
								// ids, so one event is logged per target album.
								removeAll { !existingAlbumIds.contains(it.externalId) }

								forEach {
									Analytics.logEvent("share_into",
										"media_type" to "photo",
										"num_items" to assets.size,
										"Two_step_action" to "go",
										albumDetails = true,
										toAppsFlyer = true,
										album = it
									)
								}
							}
						}
					}.start()
					// ANALYTICS

					totalItemsExternal = Flowable.fromIterable(assets).flatMap { asset ->
						PostManager.getInstance().prepareFlowableCall(asset, true)
							.flatMap { prepare -> // UPLOADS EACH PREPARED ASSET
								val assetFile = File(asset.path!!)
								// prepare.success supplies the uploadUrl, and the file body is
								// labelled image/jpeg.
								with(prepare.success!!) {
									getClient().postToAmazon(
										uploadUrl,
										assetFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
									)
								}.also {
									// Posts the count reached so far when the upload call is
									// built, with an extra true flag that the success post does
									// not pass.
									EventBus.getDefault().postSticky(EventProcessing(totalItems, assets.size, true, true))
								}
							}
					}.subscribe(
						/***SUCCESS***/{

							// totalItems is not yet incremented here, so with 3 assets the check
							// passes while it is still 2.
							if (totalItems + 1 == assets.size) Thread {
								albumsAdapter?.getAllData()?.let { allAlbums ->
									allAlbums["sync"]?.toMutableList()?.apply {
										removeAll { !existingAlbumIds.contains(it.externalId) }

										forEach {
											Analytics.logEvent("share_into",
												"media_type" to "photo",
												"num_items" to assets.size,
												"Two_step_action" to "done",
												albumDetails = true,
												toAppsFlyer = true,
												album = it
											)
										}
									}
								}
							}.start()

							// The success callback runs once per uploaded asset. With 3 assets it
							// posts 1/3, 2/3 and 3/3, and it logs the "done" event for every album
							// once, with the last asset.
							EventBus.getDefault().postSticky(EventProcessing(++totalItems, assets.size, true))
						},
						/***ERROR***/{
							it.printStackTrace()
							// On failure the selected albums are still refreshed and a loader
							// problem is reported before the stream is disposed.
							EventBus.getDefault().postSticky(EventUpdateAlbumPage(ArrayList(existingAlbumIds)))
							EventBus.getDefault().postSticky(EventLoaderProblem())
							// Disposing the subscription cancels the uploads that have not
							// finished.
							totalItemsExternal?.dispose()
							Log.d("!!!", it.toString())
						},
						/***COMPLETE***/{
							// Completion fires once, after every asset has uploaded.
							EventBus.getDefault().postSticky(EventUpdateAlbumPage(ArrayList(existingAlbumIds)))
							EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.complete_success)))
							// A failure to dismiss is only printed, so finish still runs.
							try {
								dialog.dismiss()
							} catch (ex: Exception) {
								ex.printStackTrace()
							}

							finish()
						}
					)
				}
			}
		}
	}

	/**
	 * Called from onCreate; albumsAdapter stays null until this runs.
	 */
	override fun initViews() {
		findViewById<View>(R.id.fragAlbumsBtnAdd).setOnClickListener {
			CreateAlbumDialog.newInstance(true).show(supportFragmentManager)
		}

		findViewById<SwipeRefreshLayout>(com.branedor.common.R.id.swipe).setOnRefreshListener {
			// Pull to refresh also drops the current selection, and the toolbar says so.
			albumsAdapter?.setIds?.clear()
			albumsAdapter?.notifyDataSetChanged()
			updateCounter()
			getAlbumsList()
		}

		findViewById<RecyclerView>(R.id.recyclerView).let {
			it.layoutManager = LinearLayoutManager(this)
			albumsAdapter = ReceiverAlbumAdapter(this)
			it.adapter = albumsAdapter
			// The list loads right after the adapter is attached, so the stream callbacks have an
			// adapter to write into.
			getAlbumsList()
		}
	}

	override fun menuDrawableId(): Int = -1
	override fun navArrowRes(): Int? = R.drawable.ic_arrow_left

	override fun onStart() {
		super.onStart()
		intent?.let {
			if ((it.clipData?.itemCount ?: 0) > 0) {
				// More than 10 shared items are refused: the toast is shown and finishAffinity
				// closes this task's activities.
				if ((it.clipData?.itemCount ?: 0) > 10) {
					showMessageToast(ToastMessageEvent(getString(R.string.share_limit)))
					finishAffinity()
				}
			}

		}

		// Because the bus is registered here and unregistered in onStop, sticky events posted
		// while the screen was stopped arrive when it registers again.
		EventBus.getDefault().register(this)

		if (!TokenStorage.isLoggedIn()) {
			showMessageToast(ToastMessageEvent(getString(R.string.login_first)))
			// The request code is matched in onActivityResult. A cancelled login closes this
			// screen.
			startActivityForResult(Intent(this, SplashActivity::class.java).apply {
				putExtra(SplashActivity.NEED_LOGIN, true)
			}, SplashActivity.NEED_LOGIN_CODE)
		}
	}

	override fun onStop() {
		super.onStop()
		EventBus.getDefault().unregister(this)
	}

	override fun onDestroy() {
		// Streams are disposed only here, not in onStop, so the list keeps taking database updates
		// while the screen is stopped.
		albumsStreams.dispose()
		super.onDestroy()
	}

	/**
	 * Sticky, so a change posted before registration still triggers a reload that preselects the
	 * first album.
	 */
	@Subscribe(sticky = true)
	fun onAlbum(event: EventChangeAlbum) {
		getAlbumsList(true)
	}

	/**
	 * Only the toolbar is refreshed here; item and target are not used.
	 */
	override fun onCellClicked(item: AlbumEntity?, target: Int) {
		updateCounter()
	}

	/**
	 * With 2 selected ids the title reads "2 Albums selected", with 1 it reads "1 Album selected",
	 * and with none it shows the mode's default title.
	 */
	fun updateCounter() {
		val isSet = !albumsAdapter?.setIds.isNullOrEmpty()
		postingItem?.isVisible = isSet

		val counter = albumsAdapter?.setIds?.size ?: 0
		val albumString = if (counter > 1) "Albums" else "Album"

		findViewById<Toolbar>(R.id.actReceiverToolbar)?.title = if (isSet) {
			"$counter $albumString selected"
		}
		else getString(if (isCopyLogic) R.string.copy_to else R.string.share_to)
	}

	/**
	 * The database part is posted to the RecyclerView, and it clears albumsStreams first so each
	 * query has at most one live subscription. The server fetch runs only for a logged-in user.
	 */
	private fun getAlbumsList(selectFirst: Boolean = false) {
		findViewById<RecyclerView>(R.id.recyclerView)?.post {
			albumsStreams.clear()
			DatabaseProvider.db.client().getAllSyncedAlbumsRx()
				?.observeOn(AndroidSchedulers.mainThread())
				?.subscribe {
					albumsAdapter?.data?.put("un_sync", ArrayList(it))
					albumsAdapter?.notifyDataSetChanged()
				}?.let(albumsStreams::add)


			// The most recently updated album, such as one just created, comes first.
			DatabaseProvider.db.client().getAllAlbumsForSyncRx().map { it.sortedByDescending { album -> album.updatedAt } }
				?.observeOn(AndroidSchedulers.mainThread())
				?.subscribe {
					albumsAdapter?.data?.put("sync", ArrayList(it))

					// After sorting, the first album is the most recently updated; it is added on
					// each emission while selectFirst is true.
					if (selectFirst && it.isNotEmpty()) {
						albumsAdapter?.setIds?.add(it.first().externalId)
						updateCounter()
					}

					albumsAdapter?.notifyDataSetChanged()
				}?.let(albumsStreams::add)

			findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
		}

		// getAlbums stores server albums in the database rather than in the adapter.
		if (TokenStorage.isLoggedIn())  getAlbums()
	}

	private fun getAlbums() {
		albumsAdapter?.notifyDataSetChanged()
		findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = true
		enqueue(
			getClient().getAllUserAlbums(),
			dialogFullNetworkListener(false, { response: BaseResponse<AlbumsResponse> ->
				findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false

				response.success?.albums?.let {
					try {
						updateAlbumsInDb(it)
					} catch (e: Exception) {
						e.printStackTrace()
					}
				}
			}, {
				findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
			})
		)
	}

	/**
	 * Updates each album and then bulk-inserts the whole list, all on a new thread off the main
	 * thread.
	 */
	private fun updateAlbumsInDb(items: ArrayList<Album>) = Thread {
		items.forEach { album ->
			DatabaseProvider.client()?.albumUpdate(album)
		}

		DatabaseProvider.client()?.albumBulkInsert(items)
	}.start()

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// After a successful login the list reloads, and this time the server fetch runs as well.
		if (requestCode == SplashActivity.NEED_LOGIN_CODE && resultCode == RESULT_OK) {
			showMessageToast(ToastMessageEvent(getString(R.string.complete_auth)))
			getAlbumsList()
		} else if (requestCode == SplashActivity.NEED_LOGIN_CODE && resultCode != RESULT_OK) finish()
	}
}
