/*
 * Holds one process-wide, ordered list of AssetInterface items plus a page number, a selected
 * position and an optional call type, all as companion state shared by every caller. Most mutators
 * return Companion so calls can be chained, e.g. clean().addAll(list).setPagePosition(2, 5).
 * Readers index straight into the same list, so callers must keep positions within 0 until size().
 */
package com.branedor.camera.model

import com.branedor.camera.ui.adapters.AssetInterface

class AssetsRepo {
    companion object {
        private val assets: ArrayList<AssetInterface> = ArrayList()
        var position: Int = 0
        var page: Int = 1
        var callType: String? = null

        fun cleanCallType() {
            callType = null
        }

        /**
         * Leaves page and position untouched; only the list and call type are reset.
         */
        fun clean(): Companion {
            callType = null
            assets.clear()
            return this
        }

        /**
         * Omitting callType sets it to null, so each call overwrites all three values.
         */
        fun setPagePosition(page: Int, position: Int, callType: String? = null): Companion {
            Companion.page = page
            Companion.position = position
            Companion.callType = callType
            return this
        }
        fun add(item: AssetInterface): Companion {
            assets.add(item)
            return this
        }
        fun add(position: Int, item: AssetInterface): Companion {
            assets.add(position, item)
            return this
        }
        fun removeAt(index: Int) {
            assets.removeAt(index)
        }
        fun remove(item: AssetInterface) {
            assets.remove(item)
        }
        fun reset(list: List<AssetInterface>): Companion {
            assets.clear()
            assets.addAll(list)
            return this
        }
        fun addAll(list: List<AssetInterface>): Companion {
            assets.addAll(list)
            return this
        }
        fun all(): ArrayList<AssetInterface> {
            // Hands out the live list itself, so changes made through it show up in every later
            // call here.
            return assets
        }
        fun size(): Int = assets.size
        fun take(position: Int): AssetInterface {
            return assets[position]
        }
        operator fun set(index: Int, value: AssetInterface) {
            assets[index] = value
        }
    }
}
