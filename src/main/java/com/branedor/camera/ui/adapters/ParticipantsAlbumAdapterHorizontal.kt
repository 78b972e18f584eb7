/*
 * Feeds a horizontal strip of participant cells: an invite cell first, then users from data, then
 * either ghost placeholders or a trailing "Show all" cell. getItemCount sizes the strip from
 * getMaxLength and getGhostCount, which prefer MetaStorage's loaded values over companion defaults
 * shared by every instance. onBindViewHolder then picks each cell's role from its position against
 * that count. Clicks go to listener with a type: INVITE for invite and ghost cells, SHOW_ALL for
 * the last cell, and -1 with the User read from the view's tag for user cells. Each branch resets
 * the image, colours and listeners that a recycled holder may carry from another role.
 */
package com.branedor.camera.ui.adapters

import android.graphics.Color
import android.view.View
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
import com.branedor.camera.rest.models.pojo.User
import com.branedor.common.adapters.BaseRecyclerViewAdapter
import com.branedor.common.adapters.RVClickListener

/**
 * userCount is a string total of participants, read only for the "+N" label of the Show all cell.
 */
class ParticipantsAlbumAdapterHorizontal(var listener: RVClickListener<User>, val glide: RequestManager, var userCount: String = "0") : BaseRecyclerViewAdapter<ParticipantsAlbumAdapterHorizontal.VH, User>() {

    /**View holder for a participant cell*/
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val avatar = view.findViewById<ImageView>(R.id.icon)
        val name = view.findViewById<TextView>(R.id.userName)
        val card = view.findViewById<CardView>(R.id.card)
        /**
         * counter carries the "+N" label of the Show all cell and count the user's asset badge;
         * binding clears or hides each where the cell's role does not use it.
         */
        val counter =  view.findViewById<TextView>(R.id.counter)
        val count =  view.findViewById<TextView>(R.id.count)
        val cell =  view.findViewById<View>(R.id.cell)
        /** The layout's own name colours, for cells bound to a holder the invite cell used. */
        val nameColors = name?.textColors
    }

    companion object {
        /** Invite */
        const val INVITE = 1
        /** Show all */
        const val SHOW_ALL = 2

        /** Max length */
        private var defaultMaxLength = 8

        /**
         * Changes the fallback for every adapter instance, and takes effect only while MetaStorage
         * has no loaded participantsCount.
         */
        fun setMaxLength(value: Int) {
            defaultMaxLength = value
        }

        /**
         * The cell limit comes from the loaded meta data, and is the value set through
         * setMaxLength (8 unless set) when none is loaded.
         */
        fun getMaxLength(): Int {
            return MetaStorage.instance?.allData?.participantsCount ?: defaultMaxLength
        }

        /** Ghost */
        private var defaultGhostCount = 6

        /**
         * Changes the fallback for every adapter instance, and takes effect only while MetaStorage
         * has no loaded participantsGhostCount.
         */
        fun setGhostCount(participantsCount: Int) {
            defaultGhostCount = participantsCount
        }

        /**
         * The number of user-plus-ghost slots shown while participants are few; the value set
         * through setGhostCount (6 unless set) when no meta data is loaded.
         */
        fun getGhostCount(): Int {
            return MetaStorage.instance?.allData?.participantsGhostCount ?: defaultGhostCount
        }
    }

    /**
     * Example with max 8, ghost 6 and size() equal to data.size: 3 users give 3 + 5 - 1 = 7 cells
     * (invite, 3 users, 3 ghosts); 8 users give 8 + 2 - 1 = 9 (invite and 8 users); 10 users give
     * 8 + 2 = 10, the last being Show all.
     */
    override fun getItemCount(): Int {
        return when {
            this.data.size > getMaxLength() -> getMaxLength() + additionalPosition()
            this.data.size <= getMaxLength() -> data.size + additionalPosition() - 1
            else -> getMaxLength() + additionalPosition()
        }
    }

    /**
     * Two slots cover the invite cell and a possible Show all cell; below the ghost count it adds
     * the missing slots, e.g. ghost 6 and size() 3 give 6 - 3 + 2 = 5.
     */
    private fun additionalPosition(): Int {
        return if (size() < getGhostCount()) {
            getGhostCount() - size()+2
        } else
            2
    }

    /**Return layout for binding in [VH]*/
    override fun resourcesId(viewType: Int): Int {
        return R.layout.item_participants
    }

    /**Prepare view holder for binding*/
    override fun prepareViewHolder(view: View, viewType: Int): VH {
        return VH(view)
    }

    /**Bind view on view holder*/
    override fun onBindViewHolder(holder: VH, position: Int) {
        if (position==0){
            // Clearing the Glide target first stops a pending avatar load from a previous bind
            // replacing the invite icon.
            holder.avatar?.let { glide.clear(it) }
            holder.avatar?.setImageResource(R.drawable.ic_invite_user)
            holder.name?.text = "Invite"
            holder.count?.isVisible = false
            // The red goes on both card and name, which is why the other branches restore
            // nameColors.
            val color = holder.itemView.context.resources.getColor(R.color.red)
            holder.card?.setCardBackgroundColor(color)
            holder.name?.setTextColor(color)
            holder.avatar?.setOnClickListener {
                listener.onCellClicked(User(), INVITE)
            }
            holder.cell?.setOnClickListener {
                listener.onCellClicked(User(), INVITE)
            }
        } else if (position == itemCount-1 && data.size > getMaxLength()){
            holder.avatar?.let { glide.clear(it) }
            holder.avatar?.setImageResource(R.color.transparent)
            holder.nameColors?.let { holder.name?.setTextColor(it) }
            holder.card?.setCardBackgroundColor(Color.WHITE)
            holder.name?.text = "Show all"
            // E.g. userCount "15" with max 8 shows "+7"; a userCount that is not a number is taken
            // as 0.
            holder.counter?.text = "+${(userCount.toIntOrNull() ?: 0) - getMaxLength()}"
            holder.count?.isVisible = false
            holder.avatar?.setOnClickListener {
                listener.onCellClicked(User(), SHOW_ALL)
            }
            holder.cell?.setOnClickListener {
                listener.onCellClicked(User(), SHOW_ALL)
            }
        }else {
            val color = holder.itemView.context.resources.getColor(R.color.transparent)
            holder.card?.setCardBackgroundColor(color)
            holder.nameColors?.let { holder.name?.setTextColor(it) }
            // Position 0 is the invite cell, so users start at index position-1; past the end of
            // data the cell is a ghost that invites, with no name.
            val user = data.getOrNull(position-1)
            // A ghost clears every text a user bind may have left, and a tap on it invites just as
            // the first cell does.
            if (user == null) {
                holder.name?.text = ""
                holder.count?.text = ""
                holder.cell?.setOnClickListener(null)
                holder.count?.isVisible = false
                holder.counter?.text = ""
                holder.avatar?.let { glide.clear(it) }
                holder.avatar?.setImageResource(R.drawable.ic_default_ghost)
                holder.avatar?.setOnClickListener {
                    listener.onCellClicked(User(), INVITE)
                }
                holder.cell?.setOnClickListener {
                    listener.onCellClicked(User(), INVITE)
                }
            } else {
                holder.count?.isVisible = true
                holder.counter?.text = ""
                // applyDefaultRequestOptions sets disk caching of all data on the shared
                // RequestManager itself, so it also holds for its later loads; a failed load shows
                // the default avatar.
                val options: RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                holder.avatar?.let {
                    glide.applyDefaultRequestOptions(options)
                        .load(user.image)
                        .error(R.drawable.ic_default_avatar)
                        .into(it)
                }
                // These tags are how clickListener finds which User was tapped.
                holder.avatar?.tag = user
                holder.cell?.tag = user

                // The signed-in user, matched by id against UserStorage, is labelled with the me
                // string instead of a name; both cases share clickListener.
                if (UserStorage.instance?.allData?.id == user.id) {
                    holder.name?.setText(R.string.me)
                    holder.avatar?.setOnClickListener(clickListener)
                    holder.cell?.setOnClickListener(clickListener)
                } else {
                    holder.name?.text = user.name
                    holder.avatar?.setOnClickListener(clickListener)
                    holder.cell?.setOnClickListener(clickListener)
                }

                //assetsCount shows count of assets of the user
                if (user.assetsCount == 0L) {
                    holder.count?.isVisible = false
                } else {
                    holder.count?.isVisible = true
                    // Counts of three or more digits get two spaces on each side, e.g. 123 becomes
                    // "  123  ".
                    holder.count?.text = user.assetsCount.toString().let {
                        if (it.length > 2) "  $it  " else it
                    }
                }
            }
        }

    }

    /**Callback for click on avatar/cell*/
    private val clickListener = View.OnClickListener { view ->
        val user = view.tag as User
        // -1 marks a user cell, apart from INVITE and SHOW_ALL; the cast relies on the User tag
        // that the user branch sets before attaching this listener.
        listener.onCellClicked(user, -1)
    }

}
