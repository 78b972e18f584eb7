package com.branedor.common.mvp

import androidx.lifecycle.ViewModel

abstract class PresenterBase<T : MvpView> : ViewModel(), MvpPresenter<T> {

    /**
     * Null while detached; check isViewAttached() or use safe calls first.
     */
    var view: T? = null

    /**
     * Is presenter attached to view
     * @return true - attached, false - otherwise
     */
    protected fun isViewAttached(): Boolean {
        return view != null
    }

    override fun attachView(mvpView: T) {
        view = mvpView
    }

    override fun detachView() {
        view = null
    }

    /**
     * No-op by default; subclasses may override.
     */
    override fun destroy() {
    }

}
