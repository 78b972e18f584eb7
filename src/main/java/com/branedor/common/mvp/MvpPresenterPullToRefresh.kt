/*
 * Adds a refresh action to the presenter contract for pull-to-refresh screens.
 */
package com.branedor.common.mvp

interface MvpPresenterPullToRefresh<V : MvpView> : MvpPresenter<V> {
    fun onRefresh()
}
