/*
 * Shows a placeholder picture with two lines of text. The constructors that take attributes
 * inflate view_empty_state into this layout and keep its image and two text views. state() then
 * copies one States entry's drawable and lines into them and makes the view visible.
 */
package com.branedor.camera.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.branedor.camera.R

class EmptyStateView : LinearLayout {

    private var emptyView: ImageView? = null
    private var firstLine: TextView? = null
    private var secondLine: TextView? = null

    companion object {
        /**
         * Each entry pairs a drawable resource with two fixed lines of text. ALBUM_PHOTO,
         * ALBUM_VIDEO, USER_BY and USER_OF share one drawable, and USER_OF's second line contains
         * a newline, so it shows as two rows.
         */
        enum class States(
                val src: Int,
                val firstLine: String,
                val secondLine: String
        ) {
            ALBUM(R.drawable.ic_empty_album,"Take pics directly into this album.","They will show here"),
            ALBUM_FAV(R.drawable.ic_empty_album_fav,"Star-mark your favorite pics","to show them here"),
            ALBUM_PHOTO(R.drawable.ic_empty_user_assets,"Take pics into this album","to show them here"),
            ALBUM_VIDEO(R.drawable.ic_empty_user_assets,"Take videos into this album","to show them here"),
            USER_BY(R.drawable.ic_empty_user_assets,"Pics taken by selected member ","will show here"),
            USER_OF(R.drawable.ic_empty_user_assets,"Pics taken of the selected member", "will show here\n(*Based on member’s profile photo)")
        }

    }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initLayout(context, attrs);
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initLayout(context, attrs);
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initLayout(context, attrs);
    }

    private fun initLayout(context: Context, attrs: AttributeSet?) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Because this is passed as the root, the layout is attached to this LinearLayout and the
        // returned view is this. The lookups in initViews therefore search its children.
        val view = inflater.inflate(R.layout.view_empty_state, this);
        initViews(view)
    }

    private fun initViews(view:View) {
        emptyView = view.findViewById(R.id.emptyViewImage);
        firstLine = view.findViewById(R.id.firstLine);
        secondLine = view.findViewById(R.id.secondLine);
    }

    /**
     * With the context-only constructor, no layout is inflated and the three fields stay null. The
     * ?. calls skip them, so only the visibility changes.
     */
    fun state(state:States) {
        emptyView?.setImageResource(state.src)
        firstLine?.setText(state.firstLine)
        secondLine?.setText(state.secondLine)
        this.visibility = VISIBLE
    }
}
