/*
 * Presenter contract: attach and detach a view, signal readiness, destroy.
 */
package com.branedor.common.mvp

interface MvpPresenter<in V : MvpView> {

    fun viewIsReady()
    fun attachView(mvpView: V)
    fun detachView()
    fun destroy()
}
