// Stand-in for ExoMedia 4.x's VideoControlsMobile: play/pause, previous and next buttons, a
// loading spinner and a text line over the video, with the protected members that the app's
// subclass uses.
package com.devbrackets.android.exomedia.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.SparseBooleanArray
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.branedor.camera.R

open class VideoControlsMobile : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    var videoView: VideoView? = null
    protected var isLoading = false
    protected var isVisible = true
    private var hidable = true
    protected var hideEmptyTextContainer = true
    protected val enabledViews = SparseBooleanArray()
    protected val textContainer: TextView = TextView(context).apply { setTextColor(Color.WHITE) }
    protected val isTextContainerEmpty get() = textContainer.text.isNullOrEmpty()
    protected val loadingProgressBar = ProgressBar(context).apply { visibility = View.GONE }
    protected val playPauseButton = ImageButton(context).apply { setImageResource(android.R.drawable.ic_media_play) }
    protected val previousButton = ImageButton(context).apply {
        id = R.id.exomedia_controls_previous_btn
        setImageResource(android.R.drawable.ic_media_previous)
    }
    protected val nextButton = ImageButton(context).apply {
        id = R.id.exomedia_controls_next_btn
        setImageResource(android.R.drawable.ic_media_next)
    }
    protected val controlsContainer = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        addView(previousButton)
        addView(playPauseButton)
        addView(nextButton)
    }

    init {
        addView(textContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(controlsContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        addView(loadingProgressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        playPauseButton.setOnClickListener { videoView?.let { if (it.isPlaying) it.pause() else it.start() } }
        setOnClickListener { if (isVisible) hide() else show() }
    }

    open fun show() = animateVisibility(true)

    open fun hide() {
        if (hidable && !isLoading) animateVisibility(false)
    }

    /** Hides the controls, at once or after a short delay. */
    fun hide(delayed: Boolean) {
        if (delayed) postDelayed({ hide() }, 2000) else hide()
    }

    open fun setCanHide(canHide: Boolean) {
        hidable = canHide
    }

    /**
     * initialLoad is ignored in this stub, so the spinner shows with the controls left as they
     * are. ExoMedia instead hides the controls container on an initial load and otherwise disables
     * the play/pause, previous and next buttons.
     */
    open fun showLoading(initialLoad: Boolean) {
        if (isLoading) return
        isLoading = true
        loadingProgressBar.visibility = View.VISIBLE
        show()
    }

    open fun finishLoading() {
        if (!isLoading) return
        isLoading = false
        loadingProgressBar.visibility = View.GONE
        updatePlaybackState(videoView?.isPlaying == true)
    }

    open fun updatePlaybackState(isPlaying: Boolean) {
        playPauseButton.setImageResource(if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    /**
     * Visibility switches at once here, with no fade, unlike ExoMedia, which animates the controls
     * in and out.
     */
    protected open fun animateVisibility(toVisible: Boolean) {
        if (isVisible == toVisible) return
        if (!hideEmptyTextContainer || !isTextContainerEmpty) textContainer.visibility = if (toVisible) View.VISIBLE else View.GONE
        controlsContainer.visibility = if (toVisible) View.VISIBLE else View.GONE
        isVisible = toVisible
        onVisibilityChanged()
    }

    protected open fun onVisibilityChanged() {}
}
