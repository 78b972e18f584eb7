/*
 * Overrides two SizedView members. item() returns the item_photo layout resource, and initViews
 * looks up six child widgets in the view it receives. It keeps them in public nullable fields that
 * callers can fill with content.
 */
package com.branedor.camera.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.branedor.camera.R
import com.branedor.common.views.SizedView

class GridItemView : SizedView
{
    // Each field stays null until initViews runs. Any widget id missing from the passed view also
    // leaves its field null.
    var icon: ImageView? = null
    var fav: ImageView? = null
    var isVideo: ImageView? = null
    var name: TextView? = null
    var offlineIcon: ImageView? = null
    var selector:CheckBox? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun initViews(view: View) {
        icon = view.findViewById(R.id.icon)
        name = view.findViewById(R.id.name)
        fav = view.findViewById(R.id.fav)
        isVideo = view.findViewById(R.id.isVideo);
        selector = view.findViewById(R.id.selector);
        offlineIcon = view.findViewById(R.id.offlineIcon);
    }

    override fun item(): Int {
        return R.layout.item_photo
    }
}
