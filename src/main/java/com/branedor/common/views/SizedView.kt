/*
 * Base for square tiles sized so three fit across the screen. Each constructor inflates the
 * subclass's layout from item() into this view, centers it horizontally and hands it to initViews.
 * Both calls run during construction, before subclass property initializers. On attach, width and
 * height are set from the screen width.
 */
package com.branedor.common.views

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

abstract class SizedView : RelativeLayout {

    companion object {
        const val COUNT_IN_LIST = 3
    }

    constructor(context: Context) : super(context) {
        initLayout(context, null)
    }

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
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initLayout(context, attrs)
    }

    private fun initLayout(context: Context, attributeSet: AttributeSet?) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a non-null root, inflate attaches the layout here and returns this view, not the
        // layout's own root.
        val view = inflater.inflate(item(), this)
        gravity = Gravity.CENTER_HORIZONTAL
        initViews(view)
    }

    abstract fun item(): Int

    abstract fun initViews(view: View)

    // Make the view a square whose side is a third of the screen width
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val params = layoutParams
        // Uses the system display width in pixels, so 1080 gives 360; integer division drops
        // remainders, so 1000 gives 333.
        val size = Resources.getSystem().displayMetrics.widthPixels / COUNT_IN_LIST
        params.height = size
        params.width = size
        // Reassigning layoutParams applies the new size. The params must already be set by the
        // parent.
        layoutParams = params
    }
}
