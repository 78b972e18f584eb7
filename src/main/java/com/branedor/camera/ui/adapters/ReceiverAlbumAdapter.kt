/*
 * Lists albums grouped into sections, one per key of data in its key order, and lets the user pick
 * up to five of them by externalId. The picks live in setIds, which both the cell tap and the
 * checkbox update. Each side changes setIds first, so the other side's listener sees a matching
 * state and stops, and every accepted change calls listener with a null item and 0. A sixth pick
 * is refused with a sticky ToastMessageEvent on EventBus. Headers use their own layout with
 * nothing bound, and footers are turned off.
 */
package com.branedor.camera.ui.adapters

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.bumptech.glide.Glide
import com.branedor.camera.R
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.common.adapters.BaseSectionedRVAdapter
import com.branedor.common.adapters.RVClickListener
import com.branedor.common.bus.ToastMessageEvent
import org.greenrobot.eventbus.EventBus

/** Adapter with functionality of selecting item */
class ReceiverAlbumAdapter(var listener: RVClickListener<AlbumEntity>?) : BaseSectionedRVAdapter<ReceiverAlbumAdapter.VH, AlbumEntity>() {

    class VH(view: View) : SectionedViewHolder(view) {
        val cover = view.findViewById<ImageView>(R.id.cover)
        val albumName = view.findViewById<TextView>(R.id.albumName)
        val cell = view.findViewById<View>(R.id.cell)
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)
    }

    /**External ids of selected albums */
    val setIds = hashSetOf<String>()

    override fun prepareVH(view: View, viewType: Int): VH {
        return VH(view)
    }

    override fun getItemCount(section: Int): Int {
        // The section index picks a key by its place in data.keys; a key with no list gives 0
        // rows.
        return data[data.keys.toTypedArray()[section]]?.size ?: 0
    }

    override fun onBindViewHolder(holder: VH, section: Int, relativePosition: Int, absolutePosition: Int) {
        val list = data[data.keys.toTypedArray()[section]]
        val entity = list?.get(relativePosition)
        bindViewHolder(holder, entity!!)
    }

    override fun getSectionCount(): Int {
        return data.keys.size
    }

    private fun bindViewHolder(holder: SectionedViewHolder, item: AlbumEntity) {
        if (holder is VH) {
            holder.cover?.let {
                // The cover loads through Glide bound to the item view, showing ic_cover while
                // loading and on failure.
                Glide.with(holder.itemView).load(item.image).placeholder(R.drawable.ic_cover).error(R.drawable.ic_cover).into(it)
            }
            holder.cell?.setOnClickListener {
                // setIds changes before the checkbox, so the checkbox's listener finds nothing left
                // to do and the change is signalled once.
                if (setIds.contains(item.externalId)) {
                    setIds.remove(item.externalId)
                    holder.checkbox?.isChecked = false
                } else {
                    // With five ids already held the tap is refused before any state changes, so
                    // listener is not called.
                    if (setIds.size > 4) {
                        EventBus.getDefault().postSticky(ToastMessageEvent(holder.itemView.context.getString(R.string.max_albums)))
                        return@setOnClickListener
                    } else {
                        setIds.add(item.externalId)
                        holder.checkbox?.isChecked = true
                    }
                }
                listener?.onCellClicked(null, 0)
            }
            holder.albumName?.text = item.name

            // The checkbox is set from setIds on each bind, since the holder may be reused for
            // another album.
            holder.checkbox?.isChecked = setIds.contains(item.externalId)
            holder.checkbox?.setOnCheckedChangeListener { compoundButton, isChecked ->
                // A state that already matches setIds, as the cell's tap sets it, needs nothing
                // more.
                if (!compoundButton.isShown || isChecked == setIds.contains(item.externalId)) return@setOnCheckedChangeListener
                if (setIds.contains(item.externalId)) {
                    holder.checkbox.isChecked = false
                    setIds.remove(item.externalId)
                } else {
                    if (setIds.size > 4) {
                        EventBus.getDefault().postSticky(ToastMessageEvent(holder.itemView.context.getString(R.string.max_albums)))
                        // Unchecking here calls this listener again with false, which matches the
                        // absent id and returns at once.
                        compoundButton.isChecked = false
                        return@setOnCheckedChangeListener
                    } else {
                        holder.checkbox.isChecked = true
                        setIds.add(item.externalId)
                    }
                }
                listener?.onCellClicked(null, 0)

            }
        }
    }


    override fun resourceId(viewType: Int): Int {
        return R.layout.item_receiver_album
    }

    override fun headerResourceId(): Int {
        return R.layout.item_header_albums
    }

    override fun footerResourceId(): Int {
        return -1
    }

    override fun onBindHeaderViewHolder(holder: VH?, section: Int, expanded: Boolean) {
    }

    override fun onBindFooterViewHolder(holder: VH, section: Int) {}

    /**
     * No footer layout is given, and returning false here keeps footers off.
     */
    override fun showFooters(): Boolean {
        return false
    }
}
