/*
 * Shows albums in a sectioned list, one section per key of the inherited data map, with the same
 * header layout for each section and a footer after each. A section index is turned into a key by
 * its place in the key set, so getSectionCount, getItemCount, getFooterViewType and
 * onBindViewHolder all read the same order. Tapping an album cell highlights it, resets the cell
 * highlighted before it, and reports the album with code 0. The footer's create button reports
 * null with code 1. Each time a row is bound, the album held by CurrentAlbumStorage is highlighted
 * again.
 */
package com.branedor.camera.ui.adapters

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.bumptech.glide.Glide
import com.branedor.camera.R
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.common.adapters.BaseSectionedRVAdapter
import com.branedor.common.adapters.RVClickListener
import de.hdodenhof.circleimageview.CircleImageView

class AlbumsAdapter(listener: RVClickListener<AlbumEntity>?) :
    BaseSectionedRVAdapter<AlbumsAdapter.VH, AlbumEntity>() {
    /**
     * These are section keys, and only UN_SYNC is checked here, to give that section an empty
     * footer.
     */
    companion object {
        const val SYNC = "sync"
        const val UN_SYNC = "un_sync"
    }

    /**
     * This is the cell currently drawn as selected, so the next selection can reset its background
     * and, through its tag, its name color.
     */
    private var selectedView: View? = null

    var listener: RVClickListener<AlbumEntity>? = listener

    /**
     * One holder class serves the header, item and footer layouts, so each view is nullable and is
     * null when the inflated layout lacks that id.
     */
    class VH(view: View) : SectionedViewHolder(view) {
        val cover: CircleImageView? = view.findViewById(R.id.cover)
        val albumName: TextView? = view.findViewById(R.id.albumName)
        val assetsCount: TextView? = view.findViewById(R.id.assetsCount)
        val cell: View? = view.findViewById(R.id.cell)
        val selectedMarker: View? = view.findViewById(R.id.selectedMarker)
        val hasNewImages: View? = view.findViewById(R.id.hasNewImages)
        val createNewAlbum: View? = view.findViewById(R.id.btn_create_new_album)
    }

    /**
     * Footer type for the UN_SYNC section only, mapped to R.layout.empty. Other sections return
     * VIEW_TYPE_FOOTER and use super.getLayoutRes.
     */
    private val VIEW_TYPE_FOOTER_EMPTY = -345
    /**
     * The UN_SYNC footer type maps to R.layout.empty, and every other type falls back to the base
     * class.
     */
    override fun getLayoutRes(viewType: Int): Int {
        return if (viewType == VIEW_TYPE_FOOTER_EMPTY) R.layout.empty else super.getLayoutRes(viewType)
    }

    override fun getFooterViewType(section: Int): Int {
        return if (data.keys.toTypedArray()[section] != UN_SYNC) {
            SectionedRecyclerViewAdapter.VIEW_TYPE_FOOTER
        } else {
            VIEW_TYPE_FOOTER_EMPTY
        }
    }

    /**
     * Resets the old selection to the theme's selectableItemBackground and the menu_text color
     * before storing the new one. This relies on each cell's tag being its albumName TextView,
     * which is set during binding.
     */
    private fun setSelectedView(value: View?) {
        selectedView?.let {
            val outValue = TypedValue()
            it.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            it.setBackgroundResource(outValue.resourceId)

            (it.tag as TextView?)?.setTextColor(it.context.resources.getColor(R.color.menu_text))
        }

        selectedView = value
    }

    private fun bindViewHolder(holder: SectionedViewHolder, item: AlbumEntity) {
        if (holder is VH) {
            holder.hasNewImages?.isVisible = item.hasNewAssets == 1

            holder.cover?.let {
                Glide.with(holder.itemView).load(item.image)
                    .placeholder(R.drawable.ic_cover)
                    .error(R.drawable.ic_cover).into(it)
            }
            // The previous cell is reset first and this cell is painted after it, so only one cell
            // stays highlighted.
            holder.cell?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    setSelectedView(v)

                    v?.setBackgroundResource(R.color.efefef)

                    holder.albumName?.setTextColor(holder.itemView.context.resources.getColor(R.color.red))

                    listener?.onCellClicked(item, 0)
                }
            })

            // setSelectedView reads this tag to recolor this cell's name once another cell is
            // selected.
            holder.cell?.tag = holder.albumName
            holder.albumName?.text = item.name
            holder.assetsCount?.text = "(${item.assetsCount})"

            // Recycled holders are restyled both ways, because a cell may still carry the
            // highlight from a different album.
            CurrentAlbumStorage.instance?.allData?.let {
                if (item.externalId == it.externalId) {
                    // Storing this cell means the next tap resets it, even though binding
                    // highlighted it and no click did.
                    setSelectedView(holder.cell)
                    holder.albumName?.setTextColor(holder.itemView.context.resources.getColor(R.color.red))
                    holder.cell?.setBackgroundResource(R.color.efefef)
                    holder.selectedMarker?.isVisible = true
                } else {
                    holder.selectedMarker?.isVisible = false
                    holder.albumName?.setTextColor(holder.itemView.context.resources.getColor(R.color.menu_text))

                    val outValue = TypedValue()
                    holder.itemView.context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackground,
                        outValue, true
                    )
                    holder.cell?.setBackgroundResource(outValue.resourceId)
                }
            }
        }
    }

    override fun getItemCount(section: Int): Int {
        return this.data[this.data.keys.toTypedArray()[section]]?.size ?: 0
    }

    override fun onBindViewHolder(holder: VH, section: Int, relativePosition: Int, absolutePosition: Int) {
        // The !! throws if the section's list is missing, and relativePosition stays within the
        // size that getItemCount reported.
        bindViewHolder(
            holder,
            this.data[this.data.keys.toTypedArray()[section]]?.get(relativePosition)!!
        )
    }

    override fun prepareVH(view: View, viewType: Int): VH {
        return VH(view)
    }

    override fun getSectionCount(): Int {
        return data.keys.size
    }

    /**
     * Only the create-album button is wired here. In the UN_SYNC footer, R.layout.empty has no
     * such button, so createNewAlbum is null and nothing is set.
     */
    override fun onBindFooterViewHolder(holder: VH, section: Int) {
        holder.createNewAlbum?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onCellClicked(null, 1)
            }
        })
    }

    override fun footerResourceId(): Int {
        return R.layout.footer_album_adapter
    }

    override fun showFooters(): Boolean {
        return true
    }

    override fun headerResourceId(): Int {
        return R.layout.item_header_albums
    }

    /**
     * Headers show item_header_albums as inflated, and nothing is bound for each section.
     */
    override fun onBindHeaderViewHolder(holder: VH?, section: Int, expanded: Boolean) {

    }

    override fun resourceId(viewType: Int): Int {
        return R.layout.item_albums
    }

}
