/*
 * Lists all album participants in a searchable list and returns the one the user taps. newInstance
 * copies the given users into data. initViews feeds them to a ParticipantsAlbumAdapter and
 * forwards each change of the search text to the adapter's filter. onCellClicked passes the chosen
 * User to the listener before dismissing.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.ui.adapters.ParticipantsAlbumAdapter
import com.branedor.common.adapters.RVClickListener
import com.branedor.common.dialogs.BaseBottomDialogFragment
import com.branedor.camera.R

class ParticipantsAlbumDialog : BaseBottomDialogFragment<User>(), View.OnClickListener, RVClickListener<User> {
    private var data: ArrayList<User> = ArrayList()

    companion object {
        fun newInstance(data: ArrayList<User>): ParticipantsAlbumDialog {
            return ParticipantsAlbumDialog().setData(data)
        }
    }

    private fun setData(data: ArrayList<User>): ParticipantsAlbumDialog {
        // addAll copies the elements into this dialog's own list, so later changes to the caller's
        // list do not alter it, though the User objects themselves are shared.
        this.data.addAll(data)
        return this
    }

    override fun initViews(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        title.isAllCaps = true
        // The count comes from the full list and is set once, so it does not change while a search
        // filters the rows.
        title.text = "All Participants (${data.size})"
        view.findViewById<View>(com.branedor.common.R.id.close).setOnClickListener(this)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        val adapter = ParticipantsAlbumAdapter(this, Glide.with(this), ParticipantsAlbumAdapter.Companion.TYPES.PARTICIPANTS)
        adapter.resetData(data)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        view.findViewById<SearchView>(R.id.search).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            // Filtering runs on every keystroke, so submit has nothing extra to do.
            override fun onQueryTextChange(newText: String): Boolean {
                adapter.filter.filter(newText)
                return true
            }
        })
    }

    override fun onClick(v: View) {
        dismiss()
    }

    /**
     * A null item sends no result but still closes the dialog.
     */
    override fun onCellClicked(item: User?, target: Int) {
        if (item != null) {
            listener?.onResult(item)
        }
        dismiss()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_participants_album
    }

    override fun heightOfBaseDisplaying(): Int {
        return 2
    }
}
