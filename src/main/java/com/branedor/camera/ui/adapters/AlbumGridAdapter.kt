/*
 * Backs a RecyclerView grid of assets kept in two buckets, with "un_sync" entries always placed
 * before "sync" entries in adapter positions, the combined list and the count. Each bind loads a
 * preview with Glide, either from derived variant paths for external assets or straight from the
 * file for the rest, and toggles badge views. A long press on an external asset enters
 * multi-select mode, and later clicks or checkbox changes edit `set`. Every selection change posts
 * two EventBus events carrying the show flag and the selected count.
 */
package com.branedor.camera.ui.adapters

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.branedor.camera.R
import com.branedor.camera.bus.SelectorEventAdapter
import com.branedor.camera.bus.SelectorEventView
import com.branedor.camera.ui.views.GridItemView
import com.branedor.common.adapters.BaseRecyclerViewAdapter
import com.branedor.common.adapters.RVClickListenerTag
import java.io.File
import org.greenrobot.eventbus.EventBus

class AlbumGridAdapter(
    listener: RVClickListenerTag<AssetInterface>,
    val glide: RequestManager
) : BaseRecyclerViewAdapter<AlbumGridAdapter.VH, AssetInterface>() {

    /**
     * Both keys are inserted up front, and every lookup below falls back to an empty list or zero
     * if a key is missing.
     */
    private val localData = LinkedHashMap<String, ArrayList<AssetInterface>>().apply {
        put("un_sync", ArrayList())
        put("sync", ArrayList())
    }

    /**
     * Hands out the live map rather than a copy, so callers who mutate it change the grid without
     * any notify call.
     */
    fun provideData(): LinkedHashMap<String, ArrayList<AssetInterface>> {
        return localData
    }

    var showUnSyncData = true
        set(value) {
            field = value
            // Switching off discards the un_sync items, and switching back on does not restore
            // them, so resetDataUnSync must be called again.
            if (!value) localData["un_sync"]?.clear()
            notifyDataSetChanged()
        }

    override fun size() = (localData["un_sync"]?.size ?: 0) + (localData["sync"]?.size ?: 0)

    /**
     * Builds a new list in the same order that element uses, so an index here equals an adapter
     * position; onCellClicked receives this list.
     */
    override fun getAllData(): List<AssetInterface> {
        return mutableListOf<AssetInterface>().apply {
            addAll(localData["un_sync"] ?: arrayListOf())
            addAll(localData["sync"] ?: arrayListOf())
        }
    }

    /**
     * Replaces only the sync bucket and leaves un_sync entries in front of it.
     */
    override fun resetData(newData: List<AssetInterface>) {
        localData["sync"]?.clear()
        localData["sync"]?.addAll(newData)
        notifyDataSetChanged()
    }

    override fun addData(newData: List<AssetInterface>) {
        localData["sync"]?.addAll(newData)
        notifyDataSetChanged()
    }

    fun resetDataUnSync(newData: List<AssetInterface>) {
        localData["un_sync"]?.clear()
        localData["un_sync"]?.addAll(newData)
        notifyDataSetChanged()
    }

    override fun clearData() {
        localData["un_sync"]?.clear()
        localData["sync"]?.clear()
        notifyDataSetChanged()
    }

    /**
     * With 3 un_sync and 5 sync items, position 2 gives un_sync[2] and position 4 gives sync[4 -
     * 3] = sync[1].
     */
    override fun element(position: Int): AssetInterface? {
        return if (position < (localData["un_sync"]?.size ?: 0)) {
            localData["un_sync"]?.get(position)
        } else {
            localData["sync"]?.get(position - (localData["un_sync"]?.size ?: 0))
        }
    }

    private var emptyMode: Boolean = false
    /**
     * Holds the selected assets by hash equality; it is emptied whenever isMultiSelectorEnable is
     * assigned.
     */
    val set = hashSetOf<AssetInterface>()

    var listener: RVClickListenerTag<AssetInterface> = listener

    /**
     * The setter clears the selection even when enabling, so the long-press handler adds the
     * pressed item only after turning the mode on.
     */
    var isMultiSelectorEnable = false
        set(value) {
            field = value
            set.clear()
            if (field.not()) notifyDataSetChanged()
        }

    class VH(item: View) : RecyclerView.ViewHolder(item) {
        val gridItemView = item as GridItemView
    }

    override fun prepareViewHolder(view: View, viewType: Int): VH {
        return VH(view)
    }

    override fun prepareView(viewType: Int, parent: ViewGroup): View {
        return GridItemView(parent.context)
    }

    override fun resourcesId(viewType: Int): Int {
        return R.layout.item_photo
    }

    /**
     * emptyMode is recomputed on each count query, and onBindViewHolder reads whatever value the
     * last query left.
     */
    override fun getItemCount(): Int {
        if (size() == 0) {
            emptyMode = true
        } else {
            emptyMode = false
        }
        return if (emptyMode) 0 else size()
    }

    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: VH, position: Int) {
        if (emptyMode) {
            holder.gridItemView.visibility = View.GONE
            return
        } else {
            if (holder.gridItemView.visibility != View.VISIBLE) holder.gridItemView.visibility = View.VISIBLE
        }
        val item = element(position)
        if (item != null) {
            if (isMultiSelectorEnable) {
                holder.gridItemView.selector?.isVisible = item.isExternalAsset()
                // The listener is installed before the checked state is restored from set, so that
                // restore can fire it, but the state then already matches set and add or remove
                // leaves it unchanged.
                holder.gridItemView.selector?.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (!item.isExternalAsset()) return@setOnCheckedChangeListener
                    if (!buttonView.isShown) return@setOnCheckedChangeListener
                    if (isChecked) {
                        set.add(item)
                    } else {
                        set.remove(item)
                    }
                    postUpdate()
                    notifyItemChanged(position)
                }
                holder.gridItemView.selector?.isChecked = set.contains(item)
            } else {
                holder.gridItemView.selector?.isVisible = false
            }
            holder.gridItemView.name?.text = item.owner()

            if (item.isExternalAsset()) {
                // Screen-size ("-scr") and thumbnail ("-tbn") variants sit next to the asset
                var thumbPath: String? = null
                // For "/d/photo.jpg" the extension is ".jpg", giving "/d/photo-scr.jpg" and
                // "/d/photo-tbn.jpg"; for ".png" the suffix goes after the extension, as in
                // "/d/photo.png-scr".
                val extension = ".${item.pathToAsset()?.split(".")?.last()}"
                var screenPath = item.pathToAsset()
                if (screenPath != null) {
                    screenPath = screenPath.replace(
                        extension,
                        if (extension == ".jpg" || extension == ".mp4") {
                            "-scr$extension"
                        } else {
                            "$extension-scr"
                        }
                    )
                }

                // A video's screen variant "-scr.mp4" becomes "-scr.jpg", so its thumbnail request
                // loads a still image.
                if ((screenPath ?: "").endsWith(".mp4")) {
                    screenPath = screenPath?.replace(".mp4", ".jpg")
                }

                if (item.pathToAsset() != null) {
                    thumbPath = item.pathToAsset()!!.replace(
                        extension,
                        if (extension == ".jpg" || extension == ".mp4") {
                            "-tbn$extension"
                        } else {
                            "$extension-tbn"
                        }
                    )
                }

                // Videos load the original path and images load the -tbn variant, while the screen
                // variant is shown as a thumbnail until the main request finishes.
                glide
                    .load(
                        if (item.isVid())
                            item.pathToAsset()
                        else
                            thumbPath
                    ).thumbnail(
                        Glide.with(holder.itemView)
                            .load(screenPath)
                    )
                    .placeholder(R.drawable.ic_cover)
                    .into(holder.gridItemView.icon!!)
            } else {
                // Other assets are local files; a failed load shows the close icon.
                glide
                    .load(File(item.pathToAsset()!!))
                    .error(R.drawable.ic_close)
                    .into(holder.gridItemView.icon!!)
            }
            holder.gridItemView.fav?.isVisible = item.isFav()
            holder.gridItemView.offlineIcon?.isVisible = !item.isExternalAsset()

            // In multi-select mode a click toggles an external asset's membership; otherwise it
            // reports the item, its position and the combined list.
            holder.gridItemView.setOnClickListener {

                if (isMultiSelectorEnable) {
                    if (!item.isExternalAsset()) return@setOnClickListener
                    if (set.contains(item)) {
                        set.remove(item)
                    } else {
                        set.add(item)
                    }
                    notifyItemChanged(position)
                    postUpdate()
                } else {
                    listener.onCellClicked(item, position, getAllData())
                }
            }
            if (isMultiSelectorEnable) {
                holder.gridItemView.setOnLongClickListener(null)
            } else {
                // Turning the mode on clears set first, then the pressed item is added, and a full
                // refresh makes every cell show its selector. The event is consumed even for
                // non-external items that do nothing.
                holder.gridItemView.setOnLongClickListener {
                    if (!item.isExternalAsset()) return@setOnLongClickListener true
                    isMultiSelectorEnable = true
                    set.add(item)
                    postUpdate(true)
                    notifyDataSetChanged()
                    return@setOnLongClickListener true
                }
            }
            holder.gridItemView.isVideo?.isVisible = item.isVid()
        }
    }

    /**
     * show stays null except on entering selection mode, where it is true; the second event also
     * carries the current selection count.
     */
    private fun postUpdate(show: Boolean? = null) {
        EventBus.getDefault().post(SelectorEventAdapter(show))
        EventBus.getDefault().post(SelectorEventView(show, set.size))
    }

}
