/*
 * View base that pull-to-refresh screens extend to start or stop refreshing.
 */
package com.branedor.common.mvp

abstract class MvpViewPullToRefresh : MvpView() {
    abstract fun startRefreshing()
    abstract fun cancelRefreshing()
}
