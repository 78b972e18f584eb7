package com.branedor.common.adapters;

/**
 * A click on a list cell: the item (null for a cell without one, such as a footer) and what was
 * clicked (a position or a target code).
 */
public interface RVClickListener<T> {
    void onCellClicked(T item, int target);
}
