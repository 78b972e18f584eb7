// Stand-in for LoopingViewPager's CustomShapePagerIndicator: a row of views for the pages, with a
// highlighter view that moves along it as the pager scrolls.
package com.asksira.loopingviewpager.indicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Unlike the library's indicator, this stub reads no XML attributes such as indicator_spacing, so
 * views touch and the highlighter moves one view width per page.
 */
class CustomShapePagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var highlighterDelegate: (() -> View)? = null
    private var unselectedDelegate: (() -> View)? = null
    private val row = LinearLayout(context).also { addView(it) }
    private var highlighter: View? = null

    fun setHighlighterViewDelegate(delegate: () -> View) {
        highlighterDelegate = delegate
    }

    fun setUnselectedViewDelegate(delegate: () -> View) {
        unselectedDelegate = delegate
    }

    fun updateIndicatorCounts(count: Int) {
        row.removeAllViews()
        repeat(count) { unselectedDelegate?.invoke()?.let(row::addView) }
        highlighter?.let(::removeView)
        highlighter = if (count > 0) highlighterDelegate?.invoke()?.also(::addView) else null
    }

    fun onPageScrolled(position: Int, progress: Float) {
        val step = row.getChildAt(0)?.width ?: return
        highlighter?.translationX = (position + progress) * step
    }
}
