/*
 * A base for the sectioned adapter that keeps its items as ordered sections, with a string key
 * mapped to a list of items. onCreateViewHolder creates the inflater once and picks a layout
 * through getLayoutRes. The negative view types named for footer and header map to their own
 * resources, and every other type goes to resourceId. Each data change ends with a full
 * notifyDataSetChanged.
 */
package com.branedor.common.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.afollestad.sectionedrecyclerview.SectionedViewHolder

abstract class BaseSectionedRVAdapter<VH : SectionedViewHolder, M> : SectionedRecyclerViewAdapter<VH>() {

    companion object{
        private const val VIEW_TYPE_FOOTER = -3
        private const val VIEW_TYPE_HEADER = -2
    }

    protected var inflater: LayoutInflater? = null
    /**
     * LinkedHashMap keeps the order in which keys were inserted, so sections keep that order.
     */
    var data: LinkedHashMap<String, ArrayList<M>> = linkedMapOf()

    abstract fun resourceId(viewType: Int): Int
    abstract fun headerResourceId(): Int
    abstract fun footerResourceId(): Int
    abstract fun prepareVH(view: View, viewType: Int): VH

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        val layoutRes = getLayoutRes(viewType)
        val view = inflater!!.inflate(layoutRes, parent, false)
        return prepareVH(view, viewType)
    }

    protected open fun getLayoutRes(viewType: Int) = when (viewType) {
        VIEW_TYPE_FOOTER -> footerResourceId()
        VIEW_TYPE_HEADER -> headerResourceId()
        else -> resourceId(viewType)
    }

    open fun resetData(newData: LinkedHashMap<String, ArrayList<M>>) {
        data.clear()
        data.putAll(newData)
        notifyDataSetChanged()
    }

    open fun resetData(key: String, newArray: ArrayList<M>) {
        // This changes only a key that already exists: the list is refilled in place. An unknown
        // key does nothing and sends no notification.
        data[key]?.let {
            it.clear()
            it.addAll(newArray)
            notifyDataSetChanged()
        }

    }

    /**
     * This returns the live map, so changes made through it are not notified.
     */
    fun getAllData() = data

    fun removeData(key: String) {
        data.remove(key)
        notifyDataSetChanged()
    }

    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }
}
