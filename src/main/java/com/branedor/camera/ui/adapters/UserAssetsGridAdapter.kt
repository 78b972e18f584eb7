/*
 * Binds AssetInterface items into GridItemView cells, loading images with Glide and tracking a
 * multi-selection of remote assets in set. Long-pressing a remote asset turns selection mode on.
 * In that mode, taps and checkboxes add or remove items, and each change posts
 * SelectorEventAdapter and SelectorEventView, the latter with the selection count, on the default
 * EventBus. Outside selection mode, a tap goes to the listener with its position and the whole
 * list. getItemCount sets emptyMode, which onBindViewHolder then reads, so an empty list shows one
 * hidden cell.
 */
package com.branedor.camera.ui.adapters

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
import org.greenrobot.eventbus.EventBus
import java.io.File

class UserAssetsGridAdapter(listener: RVClickListenerTag<AssetInterface>, val glide: RequestManager) :
    BaseRecyclerViewAdapter<UserAssetsGridAdapter.VH, AssetInterface>() {
    private var emptyMode: Boolean = false

    var listener: RVClickListenerTag<AssetInterface> = listener

    class VH(item: View) : RecyclerView.ViewHolder(item) {
        val gridItemView: GridItemView = item as GridItemView
    }

    override fun prepareViewHolder(view: View, viewType: Int): VH {
        return VH(view)
    }

    /**
     * Every assignment clears set, so entering or leaving selection mode starts with nothing
     * selected. Only turning the mode off rebinds every cell, which hides the checkboxes.
     */
    var isMultiSelectorEnable: Boolean = false
        set(value) {
            field = value
            set.clear()
            if (!isMultiSelectorEnable) {
                notifyDataSetChanged()
            }
        }

    /**
     * Holds the selected assets, and only items whose isExternalAsset is true are ever added.
     */
    val set = HashSet<AssetInterface>()

    override fun onBindViewHolder(holder: VH, position: Int) {
        // getItemCount sets emptyMode before binding. The lone placeholder cell is hidden, and a
        // recycled cell is made visible again.
        if (emptyMode) {
            holder.gridItemView.visibility = View.GONE
            return
        } else if (holder.gridItemView.visibility != View.VISIBLE) {
            holder.gridItemView.visibility = View.VISIBLE
        }

        val item = data[position]

        if (isMultiSelectorEnable) {
            holder.gridItemView.selector?.isVisible = item.isExternalAsset()
            // The listener is installed before isChecked is set below, so that assignment can call
            // it. The isShown check ignores changes on cells that are not on screen.
            holder.gridItemView.selector?.setOnCheckedChangeListener { buttonView, isChecked ->
                if (!item.isExternalAsset()) return@setOnCheckedChangeListener
                if (buttonView.isShown) {
                    if (isChecked) {
                        set.add(item)
                    } else {
                        set.remove(item)
                    }
                    postUpdate()
                    notifyItemChanged(position)
                }
            }

            holder.gridItemView.selector?.isChecked = set.contains(item)

        } else {
            holder.gridItemView.selector?.isVisible = false
        }


        holder.gridItemView.name?.text = item.owner()

        if (item.isExternalAsset()) {
            // Screen-size ("-scr") and thumbnail ("-tbn") variants are named by a suffix next to the extension
            val pathToAsset = item.pathToAsset()
            // The extension is the text after the last dot. For photo.jpg it is .jpg, giving
            // photo-scr.jpg and photo-tbn.jpg, while for photo.png the suffix goes after it,
            // giving photo.png-scr. replace swaps every occurrence of the extension text, and a
            // path without a dot is left unchanged.
            val extension = ".${pathToAsset?.split(".")?.last()}"
            val screenPath =
                item.pathToAsset()?.replace(
                    extension,
                    if (extension != ".jpg" && extension != ".mp4") {
                        "$extension-scr"
                    } else {
                        "-scr$extension"
                    }
                )

            val thumbPath =
                item.pathToAsset()?.replace(
                    extension,
                    if (extension != ".jpg" && extension != ".mp4") {
                        "$extension-tbn"
                    } else {
                        "-tbn$extension"
                    }
                )

            // Videos load the original file and images load the thumbnail variant, with the
            // screen-size variant requested as Glide's thumbnail.
            glide.load(if (item.isVid()) item.pathToAsset() else thumbPath)
                .thumbnail(
                    Glide.with(holder.itemView)
                        .load(screenPath)
                )
                .placeholder(R.drawable.ic_cover).into(holder.gridItemView.icon!!)

        } else {

            // Local assets are read straight from disk, with no size variants.
            glide.load(File(item.pathToAsset()))
                .error(R.drawable.ic_close).into(holder.gridItemView.icon!!)
        }

        holder.gridItemView.fav?.isVisible = item.isFav()

        holder.gridItemView.offlineIcon?.isVisible = !item.isExternalAsset()

        holder.gridItemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isMultiSelectorEnable) {
                    // Local assets cannot be selected, so tapping them does nothing in this mode.
                    if (!item.isExternalAsset()) return

                    if (set.contains(item)) {
                        set.remove(item)
                    } else {
                        set.add(item)
                    }

                    notifyItemChanged(position)

                    postUpdate()
                    return
                }

                listener.onCellClicked(item, position, data)
            }
        })

        // In selection mode long-press is cleared, and otherwise a long-press enters that mode.
        if (isMultiSelectorEnable) holder.gridItemView.setOnLongClickListener(null)
        else holder.gridItemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                if (!item.isExternalAsset()) return true
                // The setter clears set, so the item is added only after it runs. Returning true
                // consumes the press, so no click follows.
                isMultiSelectorEnable = true
                set.add(item)

                // Passing true marks that selection mode has just been shown, while other updates
                // pass null.
                postUpdate(true)
                notifyDataSetChanged()
                return true
            }

        })

        holder.gridItemView.isVideo?.isVisible = item.isVid()
    }

    private fun postUpdate(show: Boolean? = null) {
        EventBus.getDefault().post(
            SelectorEventAdapter(show)
        )

        EventBus.getDefault().post(
            SelectorEventView(
                show,
                set.size
            )
        )
    }

    override fun prepareView(viewType: Int, parent: ViewGroup): View {
        return GridItemView(parent.context)
    }

    // An empty list still reports one (hidden) cell
    override fun getItemCount(): Int {
        return if (data.size == 0) {
            emptyMode = true
            1
        } else {
            emptyMode = false
            data.size
        }
    }

    override fun resourcesId(viewType: Int): Int {
        return R.layout.item_photo
    }
}
