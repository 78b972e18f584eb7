package com.branedor.common.adapters;

/** A click on a list cell that also hands on a tag, such as the adapter's data. */
public interface RVClickListenerTag<T> {
    void onCellClicked(T item, int target, Object tag);
}
