/*
 * Builds on BaseFragment: initViews finds a SwipeRefreshLayout and a RecyclerView by ids from the
 * subclass and attaches the subclass's layout manager. onViewCreated then calls applyAdapter. A
 * pull gesture shows the spinner and calls onRefreshStarted. The subclass is expected to call
 * cancelSwipeRefreshing when loading ends.
 */
package com.branedor.common.fragments

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Base class for all fragments, which use RecyclerView inside SwipeRefreshLayout for showing data
 */
abstract class BasePullToRefreshFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    protected var swipeRefreshLayout: SwipeRefreshLayout? = null
    var recyclerView: RecyclerView? = null
        protected set
    protected var appliedLayoutManager: RecyclerView.LayoutManager? = null

    override fun initViews(view: View) {
        initRefreshLayoutAndRecView(view)
    }

    abstract fun getSwipeRefreshLayoutId(): Int
    abstract fun getRecyclerViewId(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // super.onViewCreated has already run initViews, so recyclerView and its layout manager
        // are in place when applyAdapter runs.
        applyAdapter()
    }

    private fun initRefreshLayoutAndRecView(view: View) {
        swipeRefreshLayout = view.findViewById(getSwipeRefreshLayoutId())
        swipeRefreshLayout?.setOnRefreshListener(this)
        recyclerView = view.findViewById(getRecyclerViewId())
        // layoutManager is read once; that same instance is kept in appliedLayoutManager.
        appliedLayoutManager = getLayoutManager()
        recyclerView?.layoutManager = appliedLayoutManager
    }

    fun cancelSwipeRefreshing() {
        // Requires initViews to have run first. A null layout throws a NullPointerException here.
        if (swipeRefreshLayout!!.isRefreshing) {
            swipeRefreshLayout!!.isRefreshing = false
        }
    }

    override fun onRefresh() {
        // The spinner already shows after a user pull. Setting it again matters when onRefresh is
        // called from code.
        startRefreshing()
        onRefreshStarted()
    }

    protected fun startRefreshing() {
        swipeRefreshLayout?.isRefreshing = true
    }

    protected abstract fun onRefreshStarted()
    protected abstract fun getLayoutManager(): RecyclerView.LayoutManager?
    protected abstract fun applyAdapter()
}
