/*
 * Shows User objects as participant cells in a layout chosen by type, and filters them by name.
 * The grid and details types put an invite cell at position 0. The grid also caps the visible
 * users at MAX_LENGTH and ends with a show-all cell when there are more. Clicks reach listener
 * with INVITE, SHOW_ALL, or -1 plus the User read from the clicked view's tag. resetData also
 * fills localList, which the name filter searches before publishing its matches back into the
 * adapter's data.
 */
package com.branedor.camera.ui.adapters

import android.graphics.Color
import android.view.View
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.branedor.camera.R
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.models.pojo.User
import com.branedor.common.adapters.BaseRecyclerViewAdapter
import com.branedor.common.adapters.RVClickListener

class ParticipantsAlbumAdapter(
    var listener: RVClickListener<User>,
    val glide: RequestManager,
    var type: TYPES,
    var userCount: String  = "0",
): BaseRecyclerViewAdapter<ParticipantsAlbumAdapter.VH, User>(), Filterable {


    /**
     * Unfiltered copy of the last data set; filtering always starts from here, so widening a query
     * brings users back.
     */
    private val localList: ArrayList<User> = ArrayList()
    companion object {
        const val INVITE = 1
        const val SHOW_ALL = 2
        enum class TYPES{ALBUM_GREED,ALBUM_DETAILS,PARTICIPANTS, ALBUM_DETAILS_SHOW_ALL }
        // The getter returns participantsCount from MetaStorage when its data is loaded, and 8
        // otherwise.
        var MAX_LENGTH:Int = 8
            get() {
                MetaStorage.instance?.allData?.let { meta ->
                   return meta.participantsCount
                } ?: return 8
            }
            set(value) {
                field = value
            }
    }

    /**
     * One holder type serves all three layouts, so each view is nullable and is null where a
     * layout lacks that id.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: ImageView? = view.findViewById(R.id.avatar)
        val name: TextView? = view.findViewById(R.id.name)
        val frame: View? = view.findViewById(R.id.frame)
        val card: CardView? = view.findViewById(R.id.card)
        val counter: TextView? = view.findViewById(R.id.counter)
        val role: TextView? = view.findViewById(R.id.role)
        val count: TextView? = view.findViewById(R.id.count)
        val cell: View? = view.findViewById(R.id.cell)
        /** The layout's own colours, for user cells bound to a holder the invite cell used. */
        val nameColors = name?.textColors
        val cardColors = card?.cardBackgroundColor
    }

    fun updateType(newType: TYPES) {
        this.type = newType
        notifyDataSetChanged()
    }

    /**
     * Also replaces localList so that filtering covers the newly set users.
     */
    override fun resetData(newData: List<User>) {
        super.resetData(newData)
        localList.clear()
        localList.addAll(newData)
    }

    /**
     * Counts the non-user cells: the grid has invite and show-all cells, both details types have
     * only an invite cell, and PARTICIPANTS has none.
     */
    private fun additionalPosition(): Int {
        return when(type){
            TYPES.ALBUM_GREED -> 2
            TYPES.ALBUM_DETAILS, TYPES.ALBUM_DETAILS_SHOW_ALL -> 1
            else -> 0
        }
    }

    /**
     * With MAX_LENGTH 8 and 20 users, the grid shows 8 + 2 = 10 cells (invite, eight users, show
     * all) and details shows 9. ALBUM_DETAILS_SHOW_ALL shows 21 and PARTICIPANTS shows 20.
     */
    override fun getItemCount(): Int {
        return if (isDetailsOrGrid() && data.size > MAX_LENGTH)
            MAX_LENGTH+additionalPosition()
        else if (type == TYPES.ALBUM_GREED && data.size <= MAX_LENGTH)
             data.size + additionalPosition() - 1
        else if (type == TYPES.ALBUM_DETAILS)
             data.size + additionalPosition() + if (data.size > MAX_LENGTH) -1 else 0
        else if (TYPES.ALBUM_DETAILS_SHOW_ALL == type)
            data.size + additionalPosition()
        else
            data.size + additionalPosition()
    }

    private fun isDetailsOrGrid():Boolean{
        return type == TYPES.ALBUM_GREED || type == TYPES.ALBUM_DETAILS
    }

    override fun prepareViewHolder(view: View, viewType: Int): VH {
        return VH(view)
    }

    /**
     * The layout depends on type alone and ignores viewType.
     */
    override fun resourcesId(viewType: Int): Int {
        return when(type) {
            TYPES.ALBUM_GREED ->  R.layout.item_participants
            TYPES.ALBUM_DETAILS ->  R.layout.item_participants_details
            else ->  R.layout.item_participants_dialog
        }

    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if ((isDetailsOrGrid() || type == TYPES.ALBUM_DETAILS_SHOW_ALL) && position == 0){
            //INVITE
            holder.avatar?.setImageResource(R.drawable.ic_invite_user)
            holder.name?.text = "Invite"
            holder.count?.isVisible = false
            // The card and the name share this red; the user branch restores the saved colours
            // when this holder is reused.
            val color = holder.itemView.context.resources.getColor(R.color.red)
            holder.card?.setCardBackgroundColor(color)
            holder.name?.setTextColor(color)
            holder.avatar?.setOnClickListener {
                listener.onCellClicked(User(), INVITE)
            }
            holder.cell?.setOnClickListener {
                listener.onCellClicked(User(), INVITE)
            }
        }
        else if (type == TYPES.ALBUM_GREED && position == itemCount-1 && data.size > MAX_LENGTH) {
            //SHOW ALL
            holder.avatar?.setImageResource(R.color.transparent)
            // Reached only in the grid, at the last position, when there are more users than
            // MAX_LENGTH. The counter is userCount minus MAX_LENGTH, so "20" and 8 give "+12".
            holder.card?.setCardBackgroundColor(Color.WHITE)
            holder.name?.text = "Show all"
            holder.counter?.text = "+${(userCount.toIntOrNull()?:0) - MAX_LENGTH}"
            holder.count?.isVisible = false
            holder.avatar?.setOnClickListener {
                listener.onCellClicked(User(), SHOW_ALL)
            }
            holder.cell?.setOnClickListener {
                listener.onCellClicked(User(), SHOW_ALL)
            }
        }
        else {
            //USER
            data.getOrNull(position - if (type == TYPES.PARTICIPANTS) 0 else 1)?.let { user ->
                holder.count?.isVisible = true
                // Users start at position 1 after the invite cell, or at 0 in PARTICIPANTS, and
                // getOrNull skips binding when a position has no user. The colours are reset
                // because a recycled holder may still carry the invite tint.
                holder.cardColors?.let { holder.card?.setCardBackgroundColor(it) }
                holder.nameColors?.let { holder.name?.setTextColor(it) }
                val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                holder.avatar?.let {
                    glide
                        .applyDefaultRequestOptions(requestOptions)
                        .load(user.image)
                        .error(R.drawable.ic_default_avatar).into(
                            it
                        )
                }
                // Compares against the ordinal of ADMIN, so the result depends on the enum's
                // declaration order.
                holder.role?.text = if (user.role == AlbumEntity.ROLE.ADMIN.ordinal) holder.itemView.context.getString(R.string.admin) else ""
                // clickListener reads the user back from these tags.
                holder.avatar?.tag = user
                holder.cell?.tag = user

                // The user whose id matches UserStorage's data is labelled with the me string.
                // That user is clickable only in the grid and PARTICIPANTS; in other types the
                // listeners are cleared.
                if (UserStorage.instance?.allData?.id == user.id) {
                    holder.name?.setText(R.string.me)
                    holder.avatar?.setOnClickListener( if (type == TYPES.ALBUM_GREED || type == TYPES.PARTICIPANTS) clickListener  else null)
                    holder.cell?.setOnClickListener( if (type == TYPES.ALBUM_GREED || type == TYPES.PARTICIPANTS) clickListener  else null)
                }
                else{
                    holder.name?.text = user.name
                    holder.avatar?.setOnClickListener(clickListener)
                    holder.cell?.setOnClickListener(clickListener)
                }
                if (user.assetsCount == 0L) {
                    holder.count?.isVisible = false
                } else {
                    holder.count?.isVisible = true
                    // Counts of three or more digits are padded with spaces, so 150 becomes "  150
                    // ".
                    holder.count?.text = user.assetsCount.toString().let {
                        if (it.length>2) "  $it  " else it }
                }
            }
        }
    }

    /**
     * Shared by every user cell; -1 marks a user click, as distinct from INVITE or SHOW_ALL.
     */
    private val clickListener = View.OnClickListener {
        listener.onCellClicked(it.tag as User, -1)
    }
    private val nameFilter = object : Filter() {
        // Runs on a worker thread. A null or empty query returns all of localList; otherwise it
        // returns users whose names start with the query, ignoring case, so "an" matches "Anna"
        // but not "Dan". Users without a name never match.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            if (constraint == null || constraint.isEmpty()){
                filterResults.values = localList
                filterResults.count = localList.size
                return filterResults
            } else {
                val sequence = constraint.toString().lowercase()
                val tempList = localList.filter {
                    it.name?.lowercase()?.startsWith(sequence, false) == true
                }
                filterResults.values = tempList
                filterResults.count = tempList.size
                return filterResults
            }
        }

        // Replaces the shown data with the matches but leaves localList intact.
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            clearData()
            addData(results.values as List<User>)
            notifyDataSetChanged()
        }
    }
    override fun getFilter(): Filter {
        return nameFilter
    }
}
