/*
 * Appends footer cells, and no header cells, below a wrapped RecyclerView adapter. When
 * isShowMoreEnabled is true the footer is a show-more cell followed by a leave cell; otherwise it
 * is only the leave cell. A click on either cell reaches listener as SHOW_MORE or LEAVE with a
 * null item, and the show-more label is derived from userCount and
 * ParticipantsAlbumAdapter.MAX_LENGTH.
 */
package com.branedor.camera.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.branedor.camera.R
import com.branedor.common.adapters.RVClickListener
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

class FooterWrapperRV(
    val listener: RVClickListener<Any>?,
    var userCount: String
) :
    AbstractHeaderFooterWrapperAdapter<FooterWrapperRV.HeaderVH, FooterWrapperRV.FooterVH>() {

    /**
     * The footer count and view types depend on this flag, so the setter forces a full rebind.
     */
    var isShowMoreEnabled = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }


    companion object {
        const val SHOW_MORE = 1
        const val LEAVE = 2
    }

    override fun getHeaderItemCount(): Int {
        return 0
    }

    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): HeaderVH {
        return null!!
    }

    override fun onBindHeaderItemViewHolder(holder: HeaderVH, localPosition: Int) {

    }

    override fun getFooterItemCount(): Int {
        return if (isShowMoreEnabled)
            2
        else
            1
    }

    /**
     * Local position 0 is the show-more cell only while it is enabled; every other case is the
     * leave cell.
     */
    override fun getFooterItemViewType(localPosition: Int): Int {
        return if (localPosition == 0 && isShowMoreEnabled)
            SHOW_MORE
        else
            LEAVE
    }

    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int): FooterVH {
        return if (viewType == LEAVE)
            FooterVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_footer, parent, false)
            )
        else
            FooterVH(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_footer_show_more, parent, false)
            )
    }

    override fun onBindFooterItemViewHolder(holder: FooterVH, localPosition: Int) {
        holder.itemView.setOnClickListener {
            // The kind of cell is decided by whether its layout contains showMoreLayout, not by
            // its view type.
            if (holder.showMoreLayout != null) {
                listener?.onCellClicked(null, SHOW_MORE)
            } else {
                listener?.onCellClicked(null, LEAVE)
            }
        }
        // A non-numeric userCount counts as 0, so userCount "20" with MAX_LENGTH 8 gives "Show 12
        // more". The leave layout has no showMore view, so no text is set there.
        holder.showMoreTextView?.text =
            "Show ${(userCount.toIntOrNull() ?: 0) - ParticipantsAlbumAdapter.MAX_LENGTH} more"
    }

    class HeaderVH(view: View) : RecyclerView.ViewHolder(view)
    class FooterVH(view: View) : RecyclerView.ViewHolder(view) {
        val showMoreLayout = view.findViewById<View>(R.id.showMoreLayout)
        val showMoreTextView = view.findViewById<TextView>(R.id.showMore)
    }
}
