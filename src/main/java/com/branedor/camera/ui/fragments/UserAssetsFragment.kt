/*
 * Shows one user's assets inside an album as two tabs, each a paginated three-column grid of
 * images. The outer fragment fills the header from the navigation args and hosts two
 * InternalImagesGrid pages in a ViewPager2. Each page gets the same args plus a TYPE value
 * (USER_BY or USER_OF), which it sends as the filter of its albumGrid requests. Paging and
 * pull-to-refresh both go through getData, which shares the currentPage, loading and loaded state
 * with the Paginate callback. Multi-select actions arrive as SelectorEventAdapter events on
 * EventBus: the outer fragment toggles overlays and tab swiping, while each grid runs favorite or
 * delete requests on the adapter's selected set and then posts events that end the selection.
 */
package com.branedor.camera.ui.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.branedor.camera.R
import com.branedor.camera.bus.EventUpdateAlbumPage
import com.branedor.camera.bus.SelectorEventAdapter
import com.branedor.camera.bus.SelectorEventView
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.dialogWithBadResultNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.pojo.Meta
import com.branedor.camera.rest.models.requests.AssetsIds
import com.branedor.camera.rest.models.responses.AssetsResponse
import com.branedor.camera.rest.models.responses.MassDeleteResponse
import com.branedor.camera.ui.adapters.UserAssetsGridAdapter
import com.branedor.camera.ui.adapters.AssetInterface
import com.branedor.camera.ui.adapters.TypeEvent
import com.branedor.camera.ui.views.EmptyStateView
import com.branedor.common.adapters.RVClickListenerTag
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.extensions.animatedNavigate
import com.branedor.common.fragments.BaseFragment
import com.branedor.common.fragments.BasePullToRefreshFragment
import com.branedor.common.rest.BaseResponse
import com.branedor.common.rest.ResultOk
import com.branedor.common.rest.SimpleNetworkResponseListener
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.reflect.TypeToken
import com.paginate.Paginate
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Header click handling goes through onClick, which is shared by the avatar and the user name
 * views.
 */
class UserAssetsFragment : BaseFragment(), View.OnClickListener {
    companion object {
        /**
         * These constants are the key and the two values put into each grid's bundle;
         * checkAdapterForData also compares type against them to pick the empty state.
         */
        const val USER_BY = "user_by"
        const val USER_OF = "user_of"
        const val TYPE = "type"
    }

    /**
     * The album and user in these args feed the header, every request and the bundle copied into
     * each child grid.
     */
    private val args: UserAssetsFragmentArgs by navArgs()
    private lateinit var fragmentsAdapter: FragmentStateAdapter

    override var title: String? = ""

    class InternalImagesGrid : BasePullToRefreshFragment() {

        /**
         * Paginate polls loading and loaded through paginateCallback. While loading is true no
         * further onLoadMore comes, and once loaded is true paging stops for good until a refresh
         * resets it.
         */
        private var loading: Boolean = false
        private var loaded: Boolean = false
        /**
         * A value of 0 means no page has been requested yet.
         */
        var currentPage: Int = 0
        override var title: String? = null


        /**
         * The value is read from the arguments once and then cached. It stays null if there are no
         * arguments or no TYPE key, and then the requests go out with a null filter.
         */
        var type: String? = null
            get() {
                if (field == null) field = arguments?.getString(TYPE)
                return field
            }

        /**
         * This throws if the fragment has no arguments; fragmentBy and fragmentOf always set them
         * before use.
         */
        internal val args: UserAssetsFragmentArgs by lazy {
            UserAssetsFragmentArgs.fromBundle(this.arguments!!)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setHasOptionsMenu(true)
        }

        private val paginateCallback = object : Paginate.Callbacks {
            // The page number is bumped before the request. On the first call 0 becomes 1, and
            // after page 1 the next request asks for page 2.
            override fun onLoadMore() {
                currentPage++
                loading = true
                getData()
            }

            override fun isLoading(): Boolean = loading

            override fun hasLoadedAllItems(): Boolean = loaded
        }

        override fun initViews(view: View) {
            super.initViews(view)
        }

        override fun getSwipeRefreshLayoutId(): Int = com.branedor.common.R.id.swipe

        override fun getRecyclerViewId(): Int = com.branedor.common.R.id.recyclerView

        override fun getLayoutManager(): RecyclerView.LayoutManager {
            return GridLayoutManager(context, 3)
        }

        override fun applyAdapter() {
            recyclerView?.adapter = adapter
            // Paginate is attached only after the adapter is set, and addLoadingListItem(false)
            // adds no extra loading row to the grid.
            Paginate.with(recyclerView, paginateCallback)
                .addLoadingListItem(false)
                .build()
        }

        override fun onRefreshStarted() {
            getData(true)
        }

        private fun getData(refresh: Boolean = false) {
            // A refresh always restarts at page 1 and clears loaded so paging can resume. The
            // loading flag and the empty-state check are updated only when the response carries an
            // assets list.
            if (currentPage == 0) currentPage = 1
            if (refresh) {
                currentPage = 1
                loaded = false
            }
            loading = true
            swipeRefreshLayout?.isRefreshing = true

            enqueue(
                getClient()?.albumGrid(args.album.externalId, args.user.id, filter = type, page = currentPage),
                dialogNetworkListener(false, { response: BaseResponse<AssetsResponse> ->
                        cancelSwipeRefreshing()
                        response.success?.assets?.let { assets ->
                            // A page shorter than 50 items is the last one
                            loaded = (assets.size < Meta.LIMIT)
                            // The first page replaces the adapter data, which also overwrites any
                            // cached rows the adapter initializer put in; later pages append.
                            if (refresh || currentPage == 1)
                                adapter.resetData(assets)
                            else
                                adapter.addData(assets)
                            loading = false
                            checkAdapterForData()
                        }
                    }, { object : TypeToken<BaseResponse<AssetsResponse>>() {} }))
        }

        private fun checkAdapterForData() {
            // When the fragment's menu is not visible the empty view is left as it is. Otherwise
            // an empty USER_BY or USER_OF list shows its matching state, and anything else hides
            // the view.
            if (!isMenuVisible) return
            if (type == USER_BY && adapter.data.isEmpty()) requireView().findViewById<EmptyStateView>(R.id.emptyView).state(EmptyStateView.Companion.States.USER_BY)
            else if (type == USER_OF && adapter.data.isEmpty()) requireView().findViewById<EmptyStateView>(R.id.emptyView).state(EmptyStateView.Companion.States.USER_OF)
            else requireView().findViewById<EmptyStateView>(R.id.emptyView).visibility = View.GONE
        }

        private val listener = object : RVClickListenerTag<AssetInterface> {
            override fun onCellClicked(item: AssetInterface, position: Int, tag: Any?) {
                // tag is cast to the whole list so the viewer can page through it from the tapped
                // item. When tag is null, the repo is left as it was.
                if (tag != null) AssetsRepo.reset(tag as ArrayList<AssetInterface>).setPagePosition(currentPage, position, type)
                // Navigation to the viewer happens whether or not the tag was set.
                findNavController().animatedNavigate(UserAssetsFragmentDirections.actionUserAssetsFragmentToPhotosViewActivity())
            }
        }

        /**
         * The adapter is built lazily on first use, either from applyAdapter or from an event
         * handler.
         */
        private val adapter: UserAssetsGridAdapter by lazy {
            // When CurrentAlbumStorage holds data, a cached response for the first page's request
            // fills the grid before any network load.
            UserAssetsGridAdapter(listener, Glide.with(this)).apply {
                CurrentAlbumStorage.allData?.let {
                    // The cached lookup uses the same albumGrid request as the first page (page =
                    // 1) with this grid's type as filter.
                    RestImp.instance.processCache(getClient()?.albumGrid(args.album.externalId, args.user.id, filter = type, page = 1), object : SimpleNetworkResponseListener<BaseResponse<AssetsResponse>>() {
                        override fun onResult(data: BaseResponse<AssetsResponse>) {
                            data.success?.assets?.let { this@apply.resetData(it) }
                        }

                        override fun type() = object : TypeToken<BaseResponse<AssetsResponse>>() {}
                    })
                }
            }
        }

        override fun getLayoutRes() = R.layout.fragment_grid

        override fun hideNavIcon(): Boolean = true

        override fun isDrawerLocked(): Boolean = true

        override fun shouldShowBackButton(): Boolean = true

        override fun useEventBus(): Boolean = true

        override fun useTitle(): Boolean = false

        @Subscribe
        fun onSelectorEventAdapter(event: SelectorEventAdapter) {
            // A show value of false turns multi-select off, while true or null leaves the adapter
            // unchanged. The action type is dispatched in either case.
            event.show?.run {
                if (!this) adapter.isMultiSelectorEnable = this
            }
            logSelectedEvent(event)
        }

        private fun logSelectedEvent(event: SelectorEventAdapter) {
            // A null type does nothing, FAV marks favorites, and any other type deletes.
            when (event.type) {
                null -> {
                }
                TypeEvent.FAV -> enqFav(adapter.set)
                else -> enqDelete(adapter.set)
            }
        }

        private fun enqDelete(set: HashSet<AssetInterface>) {
            // The album id is taken from the first selected item that has an external asset. Items
            // without one add no id, and if none has one, no request is sent and the selection
            // stays.
            val albumId = set.find { it.externalAsset() != null }?.externalAsset()?.albumId
            if (albumId != null) {
                val ids = arrayListOf<String>().apply {
                    set.forEach { item ->
                        item.externalAsset()?.id?.run {
                            add(this)
                        }
                    }
                }
                enqueue(getClient()
                        ?.deleteAssets(albumId, AssetsIds(ids)),
                        dialogWithBadResultNetworkListener { response: BaseResponse<MassDeleteResponse>? ->
                            onRefreshStarted()
                            // A successful delete reloads from page 1, ends selection and posts a
                            // sticky toast. The album page is told to update only when the
                            // returned list is non-empty.
                            cancelMultiSelect()
                            EventBus.getDefault().postSticky(ToastMessageEvent(getString(R.string.remove_for_ph_owner)))
                            response?.success?.list?.run {
                                if (this.isNotEmpty())
                                    EventBus.getDefault().postSticky(EventUpdateAlbumPage(arrayListOf(), true))
                            }
                        })
            }
        }

        private fun enqFav(set: HashSet<AssetInterface>) {
            val albumId = set.find { it.externalAsset() != null }?.externalAsset()?.albumId
            if (albumId != null) {
                val ids = arrayListOf<String>().apply {
                    set.forEach { item ->
                        item.externalAsset()?.id?.run {
                            add(this)
                        }
                    }
                }
                enqueue(getClient()
                        ?.favAssets(albumId, AssetsIds(ids)),
                        dialogWithBadResultNetworkListener { response: BaseResponse<ResultOk>? ->
                            if (response != null && response.isOk()) {
                                set.forEach {
                                    it.isFavorite(1)
                                }
                            }
                            cancelMultiSelect()
                        })
            }
        }

        private fun cancelMultiSelect() {
            // These posts reach every SelectorEventAdapter subscriber, including the outer
            // fragment, which hides its overlays and re-enables swiping.
            EventBus.getDefault().post(SelectorEventView(false, 0))
            EventBus.getDefault().post(SelectorEventAdapter(false))
            adapter.isMultiSelectorEnable = false
        }
    }


    /**
     * Each page is created once per parent instance and reused by createFragment. It gets a fresh
     * bundle of the parent args plus its TYPE.
     */
    val fragmentBy by lazy {
        InternalImagesGrid().apply {
            arguments = this@UserAssetsFragment.args.toBundle()
            arguments?.putString(TYPE, USER_BY)
        }
    }
    val fragmentOf by lazy {
        InternalImagesGrid().apply {
            arguments = this@UserAssetsFragment.args.toBundle()
            arguments?.putString(TYPE, USER_OF)
        }
    }

    private fun getFragmentsAdapter(): FragmentStateAdapter {
        fragmentsAdapter = object : FragmentStateAdapter(this@UserAssetsFragment) {
            // Position 0 is the USER_BY grid and position 1 is the USER_OF grid, the same order as
            // the tab labels set in initViews.
            override fun getItemCount(): Int = 2

            override fun createFragment(position: Int): Fragment {
                return if (position == 0) fragmentBy else fragmentOf
            }
        }
        return fragmentsAdapter
    }

    override fun getLayoutRes() = R.layout.fragment_user_personal_assets

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The album name becomes the fragment title.
        title = args.album.name
    }

    override fun initViews(view: View) {
        toolbarTitleColor(Color.BLACK)
        toolbarBackgroundColor(R.color.transparent)

        val userName = view.findViewById<TextView>(R.id.userName)
        userName.text = args.user.name
        val albumName = view.findViewById<TextView>(R.id.albumName)
        albumName.text = args.album.name
        view.findViewById<ImageView>(R.id.backView).setOnClickListener { back() }

        Glide.with(view).load(args.user.image).into(view.findViewById<ImageView>(R.id.avatar)).waitForLayout()
        view.findViewById<ImageView>(R.id.avatar).setOnClickListener(this)
        view.findViewById<TextView>(R.id.userName).setOnClickListener(this)

        view.findViewById<ViewPager2>(R.id.viewPager2).run {
            // An empty adapter is set first, then replaced by the real one
            adapter = object : FragmentStateAdapter(this@UserAssetsFragment) {
                override fun getItemCount(): Int = 0
                override fun createFragment(position: Int): Fragment = Fragment()
            }
            adapter = getFragmentsAdapter()

            // With only two pages, a limit of 2 keeps both grids created while the user switches
            // tabs.
            offscreenPageLimit = 2

            TabLayoutMediator(view.findViewById(R.id.tabLayout), this, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = if (position == 0) getString(R.string.PHOTOS_BY) else getString(R.string.PHOTOS_OF)
            }).attach()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_close, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item returns true, so no menu selection falls through to other handlers; only
        // close triggers back().
        if (item.itemId == com.branedor.common.R.id.close) back()
        return true
    }

    override fun hideNavIcon(): Boolean = true

    override fun isDrawerLocked(): Boolean = true

    override fun shouldShowBackButton(): Boolean = true

    override fun useEventBus(): Boolean = true

    @Subscribe
    fun onSelectorEventAdapter(event: SelectorEventAdapter) {
        // Showing the selector makes both overlays visible and blocks swiping between tabs, and
        // false reverses both. A null show changes nothing.
        event.show?.run {
            requireView().findViewById<FrameLayout>(R.id.overlayAssets)?.let {
                it.isVisible = this
            }
            requireView().findViewById<FrameLayout>(R.id.overlayTabs)?.let {
                it.isVisible = this
            }
            requireView().findViewById<ViewPager2>(R.id.viewPager2).let {
                it.isUserInputEnabled = this
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The activity's toolbar hover view is hidden while this screen is started and shown again
        // in onStop.
        baseActivity?.toolbarHoverView?.isVisible = false
    }

    override fun onStop() {
        super.onStop()
        baseActivity?.toolbarHoverView?.isVisible = true
    }

    override fun onClick(v: View?) {
        // The user from the args is passed on to the user screen.
        findNavController().animatedNavigate(UserAssetsFragmentDirections.actionUserAssetsFragmentToUserFragment(args.user))
    }
}
