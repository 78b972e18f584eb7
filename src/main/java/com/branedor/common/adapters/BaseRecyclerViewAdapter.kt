/*
 * A RecyclerView adapter base that keeps its items in one mutable list. Subclasses give a layout
 * resource for each view type and wrap the inflated view in a holder. onCreateViewHolder creates
 * the inflater once, then calls prepareView and prepareViewHolder. Each mutator edits data and
 * then notifies the adapter: the plain versions redraw everything, and the WithAnimation versions
 * report a single position so item animations can run.
 */
package com.branedor.common.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<VH : RecyclerView.ViewHolder, M> : RecyclerView.Adapter<VH>() {

    protected var inflater: LayoutInflater? = null
    open var data: ArrayList<M> = arrayListOf()

    abstract fun resourcesId(viewType: Int): Int
    abstract fun prepareViewHolder(view: View, viewType: Int): VH

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // The inflater is taken from the first parent's context and reused after that; prepareView
        // depends on it being set here.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        val view = prepareView(viewType, parent)
        return prepareViewHolder(view, viewType)
    }

    open fun prepareView(viewType: Int, parent: ViewGroup): View {
        return inflater!!.inflate(resourcesId(viewType), parent, false)
    }

    open fun resetData(newData: List<M>) {
        data.clear()
        data.addAll(newData)
        notifyDataSetChanged()
    }

    open fun addData(newData: M) {
        data.add(newData)
        notifyDataSetChanged()
    }

    open fun addDataWithAnimation(newData: M) {
        data.add(newData)
        // After the add, lastIndex is the new item's position: a list of 3 grows to 4, and index 3
        // is reported.
        notifyItemInserted(data.lastIndex)
    }

    fun addData(index: Int, newData: M) {
        data.add(index, newData)
        notifyDataSetChanged()
    }

    fun addDataWithAnimation(index: Int, newData: M) {
        data.add(index, newData)
        notifyItemInserted(index)
    }

    open fun addData(newData: List<M>) {
        data.addAll(newData)
        notifyDataSetChanged()
    }

    open fun getAllData(): List<M> = data

    fun removeData(item: M) {
        data.remove(item)
        notifyDataSetChanged()
    }

    fun removeDataWithAnimation(item: M) {
        // The index is read before removal, because afterwards it is gone. An absent item returns
        // false and notifies nothing.
        val index = data.indexOf(item)
        if (data.remove(item)) {
            notifyItemRemoved(index)
        }
    }

    fun removeDataAt(index: Int) {
        data.removeAt(index)
        notifyDataSetChanged()
    }

    fun removeDataWithAnimation(item: M, position: Int) {
        // The caller gives the position, and it is not checked against where the item actually
        // was.
        data.remove(item)
        notifyItemRemoved(position)
    }

    open fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }

    open fun size(): Int {
        return data.size
    }

    open fun element(position: Int): M? {
        // The return type allows null, but an index out of range throws instead of returning null.
        return data[position]
    }

    override fun getItemCount(): Int = size()
}
