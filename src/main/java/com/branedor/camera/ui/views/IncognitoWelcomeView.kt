/*
 * Inflates a welcome layout that holds a looping image slider, a dot indicator and a sign-in
 * button, and wires them together. As the slider scrolls, its progress callback moves the
 * indicator and, while this view is visible, posts a toolbar title event picked by position from
 * toolbarTitles. Pages come from InfiniteAdapter, which shows imageArray in order, so the two
 * lists pair up by index. Tapping sign-in opens SplashActivity with a flag asking for login from
 * incognito mode.
 */
package com.branedor.camera.ui.views

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.asksira.loopingviewpager.LoopingPagerAdapter
import com.asksira.loopingviewpager.LoopingViewPager
import com.asksira.loopingviewpager.indicator.CustomShapePagerIndicator
import com.branedor.camera.R
import com.branedor.camera.bus.EventToolbarTitleUpdate
import com.branedor.camera.ui.main.SplashActivity
import com.branedor.common.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus

class IncognitoWelcomeView : LinearLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initLayout(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initLayout(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initLayout(context, attrs)
    }

    private var sliderView: LoopingViewPager? = null
    private var indicator: CustomShapePagerIndicator? = null
    private var signIn: TextView? = null

    private fun initLayout(context: Context, attrs: AttributeSet?) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.view_incognoto_mode, this)
        initViews(view)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }


    private fun initViews(view: View) {
        sliderView = view.findViewById(R.id.imageSlider)
        indicator = view.findViewById(R.id.indicator)

        // Ten dp converted to pixels by Utils; the same size is used for the width and height of
        // both the selected and the unselected dots.
        val height = Utils.convertDpToPixel(10f, context).toInt()
        // selectingPosition indexes toolbarTitles directly, so it must stay below that list's six
        // entries; the visibility check keeps a hidden welcome view from changing the toolbar
        // title.
        sliderView?.setOnIndicatorProgress { selectingPosition, progress ->
            if (visibility == View.VISIBLE) {
                indicator?.onPageScrolled(selectingPosition, progress)
                EventBus.getDefault().post(EventToolbarTitleUpdate(toolbarTitles[selectingPosition]))
            }
        }
        // The current page's dot is a red-filled circle of the computed size, built fresh by this
        // delegate whenever the indicator asks for one.
        indicator?.setHighlighterViewDelegate {
            CircleImageView(context).apply {
                this.layoutParams = FrameLayout.LayoutParams(height, height)
                this.setImageDrawable(ColorDrawable(context.resources.getColor(R.color.red)))

            }
        }

        // Other pages get gray circles of the same size, laid out with LinearLayout parameters
        // rather than FrameLayout ones.
        indicator?.setUnselectedViewDelegate {
            CircleImageView(context).apply {
                this.layoutParams = LinearLayout.LayoutParams(height, height)
                this.setImageDrawable(ColorDrawable(context.resources.getColor(R.color.gray_border)))
            }
        }

        sliderView?.run {
            this.adapter = InfiniteAdapter(context)
        }

        // Runs after the adapter is set, so the slider can report how many dots to draw; if the
        // slider was not found the count falls back to 0.
        indicator?.updateIndicatorCounts(sliderView?.indicatorCount ?: 0)
        signIn = view.findViewById(R.id.signIn)
        // The extra tells SplashActivity that login was started from the incognito welcome screen.
        signIn?.setOnClickListener {
            context.startActivity(Intent(context, SplashActivity::class.java)
                .putExtra(SplashActivity.NEED_LOGIN_WITH_INCOGNITO, true))
        }
    }


    /**
     * Passes the shared imageArray and the looping flag to the library adapter, so paging wraps
     * from the last image back to the first.
     */
    class InfiniteAdapter(context: Context) :
        LoopingPagerAdapter<Int>(context, imageArray, true) {
        override fun inflateView(viewType: Int, container: ViewGroup, listPosition: Int): View {
            return LayoutInflater.from(context)
                .inflate(R.layout.item_slide_view, container, false)
        }

        override fun bindView(convertView: View, listPosition: Int, viewType: Int) {
            // listPosition is an index into imageArray, the same list given to the base adapter.
            convertView.findViewById<ImageView>(R.id.itemImageSlider).setImageResource(imageArray[listPosition])
        }

        companion object {
            /**
             * Order matters: entry n is the slide whose title is toolbarTitles[n], so reordering
             * one list means reordering the other.
             */
            val imageArray = arrayListOf(
                R.drawable.image_0,
                R.drawable.image_1,
                R.drawable.image_2,
                R.drawable.image_4,
                R.drawable.image_3,
                R.drawable.image_5
            )
        }
    }

    companion object {
        /**
         * Indexed by the slider's selected position; the list must keep at least as many entries
         * as imageArray.
         */
        val toolbarTitles = arrayListOf(
            "Our 1st Shared Album",
            "Welcome 2021",
            "Winter Vacation 2020",
            "My best buddies",
            "Sat. Morning Runs",
            "Mountain project"
        )
    }
}
