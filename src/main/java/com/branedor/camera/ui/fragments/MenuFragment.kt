/*
 * Shows the user's albums in a drawer list with search, sort and album selection. When the view is
 * set up, it subscribes to two database streams, which fill the adapter's "un_sync" and "sync"
 * entries. It then fetches the albums from the server, which replaces the "sync" entry and posts a
 * sticky EventAlbumsComplete. Searching and sorting also replace only the "sync" entry. Tapping an
 * album stores it as current, posts EventChangeAlbum and closes the drawer. The stream
 * subscriptions live in albumsStreams and are dropped in onDestroyView, while the lazily built
 * adapter and its data map stay with the fragment instance.
 */
package com.branedor.camera.ui.fragments

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.R
import com.branedor.camera.bus.EventAlbumsComplete
import com.branedor.camera.bus.EventChangeAlbum
import com.branedor.camera.bus.EventUpdateAlbums
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.dialogFullNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.responses.AlbumsResponse
import com.branedor.camera.ui.adapters.AlbumsAdapter
import com.branedor.camera.ui.dialogs.CreateAlbumDialog
import com.branedor.camera.ui.dialogs.sf.SortAlbumsListDialog
import com.branedor.common.adapters.RVClickListener
import com.branedor.common.fragments.BasePullToRefreshFragment
import com.branedor.common.rest.BaseResponse
import com.branedor.common.utils.ResultListener
import com.branedor.common.utils.Utils
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MenuFragment : BasePullToRefreshFragment() {

    override var title: String? = null

    private val swipeRefreshLayoutId = com.branedor.common.R.id.swipe
    private val recyclerViewId = R.id.recyclerViewAlbums

    /** The album list's database streams, held while the view lives. */
    private val albumsStreams = CompositeDisposable()

    /** The search query in flight; a newer query disposes it, so an older result never lands. */
    private var searchDisposable: Disposable? = null

    /**
     * Cell type 0 selects an album and type 1 opens the create-album dialog; any other type does
     * nothing.
     */
    private val menuListener = object : RVClickListener<AlbumEntity> {

        override fun onCellClicked(album: AlbumEntity?, type: Int) {
            when (type) {
                0 -> {
                    // The album is stored before the event is posted because EventChangeAlbum
                    // carries no data, so receivers have to read the stored album. A null album is
                    // still saved, but no event is posted for it.
                    CurrentAlbumStorage.instance?.saveData(album)
                    if (album != null) {
                        EventBus.getDefault().postSticky(EventChangeAlbum())
                    }
                    activity?.findViewById<DrawerLayout?>(R.id.drawerLayout)?.close()
                }
                1 -> {
                    val dialog = CreateAlbumDialog.newInstance()
                    dialog.show(parentFragmentManager)
                }
            }
        }
    }
    /**
     * Built on first use and kept as a fragment property, so its data map outlives a recreated
     * view and applyAdapter can search it again.
     */
    val albumsAdapter: AlbumsAdapter by lazy {
        AlbumsAdapter(menuListener)
    }
    /**
     * Read by sorted() each time, so changing it only affects lists sorted afterwards.
     */
    var currentSortType = SortAlbumsListDialog.Companion.TYPE_SORT.NAME
    private val createNewAlbumListener = View.OnClickListener {
        val dialog = CreateAlbumDialog.newInstance()
        dialog.show(parentFragmentManager)
    }

    override fun getSwipeRefreshLayoutId(): Int {
        return swipeRefreshLayoutId
    }

    override fun getRecyclerViewId(): Int {
        return recyclerViewId
    }

    override fun getLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context)
    }

    override fun applyAdapter() {
        recyclerView?.adapter = albumsAdapter

        // Find the position of the current album and scroll to it
        Maybe.fromCallable {
            // Flattens every list in the adapter's map, in the map's iteration order, and looks
            // for the stored album with indexOf, which compares with equals. With no stored album
            // pos stays 0, so the list scrolls to 1. A stored album that is not found gives -1, so
            // it scrolls to 0. One found at index 3 scrolls to 4.
            val current = CurrentAlbumStorage.instance?.allData
            var pos = 0

            current?.let {
                val data = albumsAdapter.data
                val allList = ArrayList<AlbumEntity>()
                for ((_, value) in data) {
                    allList.addAll(value)
                }
                pos = allList.indexOf(current)
            }

            pos
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    try {
                        recyclerView?.post {
                            recyclerView?.layoutManager?.scrollToPosition(it + 1)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        recyclerView?.post {
                            recyclerView?.scrollToPosition(it)
                        }
                    }
                }, {
                })
    }

    override fun onRefreshStarted() {
        getAlbums()
    }

    private fun getAlbums() {
        // The spinner is shown before the call and hidden by both callbacks. A response without
        // success or albums only hides it and leaves the list unchanged.
        albumsAdapter.notifyDataSetChanged()
        swipeRefreshLayout?.isRefreshing = true
        val call = getClient()?.getAllUserAlbums()
        enqueue(call, dialogFullNetworkListener<BaseResponse<AlbumsResponse>>(false, { response ->
            swipeRefreshLayout?.isRefreshing = false

            response.success?.albums?.let { albums ->
                EventBus.getDefault().postSticky(EventAlbumsComplete(albums))
                updateListForNewItems(albums)
            }
        }, {
            swipeRefreshLayout?.isRefreshing = false
        }))
    }

    private fun updateListForNewItems(list: ArrayList<Album>) {
        albumsAdapter.resetData("sync", sorted(list))
    }

    /** A copy of the albums in the order of currentSortType. */
    private fun sorted(list: List<AlbumEntity>) = ArrayList(when (currentSortType) {
        // Ordering by lowercased name makes the sort ignore case, so "beta" and "Alpha" come out
        // as "Alpha", "beta". UPDATED puts the largest updatedAt first, and any other type keeps
        // the input order.
        SortAlbumsListDialog.Companion.TYPE_SORT.NAME -> list.sortedBy { it.name.lowercase() }
        SortAlbumsListDialog.Companion.TYPE_SORT.UPDATED -> list.sortedByDescending { it.updatedAt }
        else -> list
    })

    override fun initViews(view: View) {
        super.initViews(view)

        view.findViewById<LinearLayout>(R.id.createNewAlbum).apply {
            setOnClickListener(createNewAlbumListener)
        }
        view.findViewById<TextView>(R.id.createNewAlbumText).apply {
            setOnClickListener(createNewAlbumListener)
        }
        view.findViewById<ImageView>(R.id.createNewAlbumIcon).apply {
            setOnClickListener(createNewAlbumListener)
        }

        // Posting defers the subscriptions, the first fetch and the sort button until the
        // RecyclerView's queue runs. Until then, tapping sort does nothing.
        recyclerView?.let { rv ->
            rv.post {
                // distinctUntilChanged drops an emission equal to the previous one, so an
                // unchanged table does not redraw. This entry is stored unsorted.
                DatabaseProvider.db.client()?.getAllSyncedAlbumsRx()
                        ?.distinctUntilChanged()
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe {
                            albumsAdapter.data["un_sync"] = ArrayList(it)
                            albumsAdapter.notifyDataSetChanged()
                        }?.let(albumsStreams::add)

                // Each emission replaces the whole "sync" entry, including one set by a search or
                // by the server fetch.
                DatabaseProvider.db.client()?.getAllAlbumsForSyncRx()
                        ?.distinctUntilChanged()
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe {
                            albumsAdapter.data["sync"] = sorted(it)
                            albumsAdapter.notifyDataSetChanged()
                        }?.let(albumsStreams::add)

                // Runs after both subscriptions exist, so the local rows are already being
                // observed when the network result arrives.
                getAlbums()

                view.findViewById<LinearLayout>(R.id.sort).apply {
                    setOnClickListener {
                        SortAlbumsListDialog.newInstance(currentSortType).withListener(object : ResultListener<Pair<String, SortAlbumsListDialog.Companion.TYPE_SORT>> {
                            override fun onResult(result: Pair<String, SortAlbumsListDialog.Companion.TYPE_SORT>) {
                                // Re-sorts the current "sync" entry in place of refetching it.
                                // orEmpty turns a missing key into an empty list.
                                currentSortType = result.second
                                albumsAdapter.resetData("sync", sorted(albumsAdapter.data["sync"].orEmpty()))
                            }
                        }).show(parentFragmentManager)
                    }
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.toTop)?.apply {
            setOnClickListener { recyclerView?.smoothScrollToPosition(0) }
        }

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast holds because getLayoutManager returns a LinearLayoutManager. The
                // button appears once the first visible row is past position 0 and hides again at
                // the top.
                this@MenuFragment.view?.findViewById<LinearLayout>(R.id.toTop)?.isVisible = (appliedLayoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0
            }
        })
        initSearch(view)
    }

    override fun onDestroyView() {
        // clear, unlike dispose, leaves the composite usable, so the subscriptions added for the
        // next view are not disposed the moment they are added.
        albumsStreams.clear()
        super.onDestroyView()
    }

    private fun initSearch(view: View) {
        view.findViewById<EditText>(R.id.search).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // An empty query reloads all the user's albums. Either way, only the "sync"
                    // entry is replaced, and "un_sync" stays as it was.
                    val query = if (s.isNullOrEmpty()) {
                        view.findViewById<ImageView>(R.id.closeSearch).visibility = View.GONE
                        // firstOrError turns the stream into a single snapshot, so leaving search
                        // does not keep a live subscription.
                        DatabaseProvider.client()?.getAllAlbumsForSyncRx()?.firstOrError()
                    } else {
                        view.findViewById<ImageView>(R.id.closeSearch).visibility = View.VISIBLE
                        // Wrapping the text in % makes it a substring pattern; typing "cat" sends
                        // "%cat%".
                        DatabaseProvider.client()?.getAlbumsByNameRx("%$s%")
                    }

                    searchDisposable?.dispose()
                    // Assigning the new disposable after disposing the old one keeps at most one
                    // search subscription alive.
                    searchDisposable = processRequest(query)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }

        // Setting empty text fires afterTextChanged, which hides this button and reloads the
        // unfiltered list.
        view.findViewById<ImageView>(R.id.closeSearch).setOnClickListener {
            view.findViewById<EditText>(R.id.search).setText("")
        }

        view.findViewById<EditText>(R.id.search).setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                textView?.context?.let {
                    Utils.hideKeyboardFrom(it, textView)
                }
            }

            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after the keyboard is hidden.
            false
        }
    }

    /**
     * A null request, when no client is available, gives a null disposable and no change. A failed
     * query is only printed, and the list keeps its current contents.
     */
    private fun processRequest(request: Single<List<AlbumEntity>>?): Disposable? {
        return request?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ list ->
                    albumsAdapter.data["sync"] = sorted(list)
                    albumsAdapter.notifyDataSetChanged()
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * As a sticky subscriber, the method also receives the last posted EventUpdateAlbums when the
     * fragment registers, which triggers a refetch. When openMenu is set, the drawer opens 500 ms
     * later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 999, sticky = true)
    fun onUpdateAlbums(event: EventUpdateAlbums) {
        getAlbums()
        albumsAdapter.notifyDataSetChanged()

        if (event.openMenu) {
            runPostDelay(Runnable { openDrawer() }, 500)
        }
    }

    override fun useToolbar(): Boolean {
        return false
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_menu
    }

    override fun useTitle(): Boolean {
        return false
    }

    override fun useEventBus(): Boolean {
        return true
    }

    override fun useSlideLogic(): Boolean {
        return false
    }
}
