package com.branedor.common.adapters

/** A click on a list cell: the item and what was clicked (a position or a target code). */
interface RVClickListener<T> {
    fun onCellClicked(item: T, target: Int)
}

/** A click on a list cell that also hands on a tag, such as the adapter's data. */
interface RVClickListenerTag<T> {
    fun onCellClicked(item: T, target: Int, tag: Any?)
}
