// Stand-in for LoopingViewPager: a ViewPager whose pages loop (a copy of the last page before the
// first and of the first after the last), reporting the real page and scroll progress for an
// indicator.
package com.asksira.loopingviewpager

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

abstract class LoopingPagerAdapter<T>(protected val context: Context, protected val itemList: ArrayList<T>, val isInfinite: Boolean) : PagerAdapter() {
    val listCount get() = itemList.size
    private val loops get() = isInfinite && listCount > 1

    override fun getCount() = if (loops) listCount + 2 else listCount

    /** The item shown at a pager position. */
    fun listPosition(position: Int) = if (loops) (position - 1 + listCount) % listCount else position

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val listPosition = listPosition(position)
        return inflateView(0, container, listPosition).also {
            bindView(it, listPosition, 0)
            container.addView(it)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    override fun isViewFromObject(view: View, item: Any) = view === item

    protected abstract fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View

    protected abstract fun bindView(convertView: View, listPosition: Int, viewType: Int)
}

/**
 * Unlike LoopingViewPager, this stub reads no XML attributes such as isInfinite or autoScroll and
 * never turns pages on a timer; looping follows only the adapter's isInfinite.
 */
class LoopingViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var onIndicatorProgress: ((selectingPosition: Int, progress: Float) -> Unit)? = null
    private val looping get() = (adapter as? LoopingPagerAdapter<*>)?.let { it.count > it.listCount } == true

    /** How many real pages there are. */
    val indicatorCount get() = (adapter as? LoopingPagerAdapter<*>)?.listCount ?: adapter?.count ?: 0

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val pages = (adapter as? LoopingPagerAdapter<*>) ?: return
                if (looping && (position == 0 || position > pages.listCount)) return
                onIndicatorProgress?.invoke(pages.listPosition(position), positionOffset)
            }

            override fun onPageScrollStateChanged(state: Int) {
                val count = adapter?.count ?: return
                if (state != SCROLL_STATE_IDLE || !looping) return
                if (currentItem == 0) setCurrentItem(count - 2, false)
                if (currentItem == count - 1) setCurrentItem(1, false)
            }
        })
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        if (looping) setCurrentItem(1, false)
    }

    fun setOnIndicatorProgress(callback: (selectingPosition: Int, progress: Float) -> Unit) {
        onIndicatorProgress = callback
    }
}
