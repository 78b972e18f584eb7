package com.branedor.camera.ui.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.branedor.camera.R
import com.devbrackets.android.exomedia.ui.widget.VideoControlsMobile

class BranedorVideoControllers : VideoControlsMobile {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Hides the views and also hides the controls container
     */
    override fun hide() {
        super.hide()
        // This runs after super.hide(), so the container ends up GONE whatever the parent set it
        // to.
        controlsContainer.visibility = View.GONE
    }

    override fun setCanHide(canHide: Boolean) {
        super.setCanHide(canHide)
    }

    override fun showLoading(initialLoad: Boolean) {
        // Repeated calls while loading do nothing, so only the first call changes visibility or
        // enabled states.
        if (isLoading) {
            return
        }
        isLoading = true
        // A first load shows the spinner and hides the controls. Later loads keep the controls but
        // disable play/pause, previous and next until finishLoading().
        loadingProgressBar.setVisibility(if (initialLoad) View.VISIBLE else View.GONE)
        if (initialLoad) {
            controlsContainer.visibility = View.GONE
        } else {
            //Disables the views that shouldn't be focused
            playPauseButton.setEnabled(false)
            previousButton.setEnabled(false)
            nextButton.setEnabled(false)
        }
        // isLoading is already true here, so animateVisibility() leaves controlsContainer as set
        // above.
        show()
    }

    override fun finishLoading() {
        if (!isLoading) {
            return
        }
        isLoading = false
        //Hides the loading, inline and container views
        loadingProgressBar.visibility = View.GONE
        // The container is hidden on every finish, and the controls count as hidden. They come
        // back through showControls() or the next animateVisibility().
        controlsContainer.visibility = View.GONE
        isVisible = false
        //Restores the enabled states of the views that shouldn't be focused
        playPauseButton.setEnabled(true)
        // Previous and next go back to their recorded enabled state, defaulting to enabled when
        // none is recorded. Play/pause is always re-enabled.
        previousButton.setEnabled(enabledViews.get(R.id.exomedia_controls_previous_btn, true))
        nextButton.setEnabled(enabledViews.get(R.id.exomedia_controls_next_btn, true))

        //Makes sure the playPause state is correct
        updatePlaybackState(if (videoView != null) videoView!!.isPlaying else false)
    }

    /**
     * This sets the container directly and ignores isLoading and isVisible.
     */
    fun showControls(show: Boolean = true) {
        controlsContainer.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun animateVisibility(toVisible: Boolean) {
        // Asking for the current state does nothing, so onVisibilityChanged() fires only on a real
        // change.
        if (isVisible == toVisible) {
            return
        }

        //Only remove the view for text if it is configured to be hidden when empty and it is empty
        if (!hideEmptyTextContainer || !isTextContainerEmpty) {
            textContainer.visibility = if (toVisible) View.VISIBLE else View.GONE
        }

        // While loading, showLoading() and finishLoading() decide the container's visibility.
        if (!isLoading) {
            Log.d("!!!!", "isVisible ${toVisible}")
            controlsContainer.visibility = if (toVisible) View.VISIBLE else View.GONE
        }

        isVisible = toVisible

        onVisibilityChanged()
    }

}
