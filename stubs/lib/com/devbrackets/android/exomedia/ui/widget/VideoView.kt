// Stand-in for ExoMedia 4.x's VideoView: the members that the app calls, playing through
// Android's own media player (android.widget.VideoView), with optional VideoControlsMobile on top.
package com.devbrackets.android.exomedia.ui.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnErrorListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener

class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val player = android.widget.VideoView(context)
    private var releaseOnDetach = true
    private var uri: Uri? = null
    var videoControlsCore: VideoControlsMobile? = null
        private set

    init {
        addView(player, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    val isPlaying get() = player.isPlaying

    fun setControls(controls: VideoControlsMobile?) {
        videoControlsCore?.let(::removeView)
        videoControlsCore = controls?.also {
            it.videoView = this
            addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun setReleaseOnDetachFromWindow(release: Boolean) {
        releaseOnDetach = release
    }

    fun setVideoURI(uri: Uri) {
        this.uri = uri
        player.setVideoURI(uri)
    }

    fun setOnPreparedListener(listener: OnPreparedListener?) =
        player.setOnPreparedListener { listener?.onPrepared(); videoControlsCore?.finishLoading() }

    fun setOnCompletionListener(listener: OnCompletionListener?) =
        player.setOnCompletionListener { listener?.onCompletion(); videoControlsCore?.updatePlaybackState(false) }

    /**
     * Errors reach the listener as a plain Exception built from Android's what and extra codes,
     * not the playback exception ExoMedia passes.
     */
    fun setOnErrorListener(listener: OnErrorListener?) =
        player.setOnErrorListener { _, what, extra -> listener?.onError(Exception("Playback error $what/$extra")) ?: false }

    /**
     * Updates come only on Android info events, reporting 0 until the duration is known, unlike
     * ExoMedia's ongoing buffered-percent updates.
     */
    fun setOnBufferUpdateListener(listener: OnBufferUpdateListener?) =
        player.setOnInfoListener { mp, _, _ -> listener?.onBufferingUpdate(mp.duration.takeIf { it > 0 }?.let { player.bufferPercentage } ?: 0); false }

    fun start() {
        player.start()
        videoControlsCore?.updatePlaybackState(true)
    }

    fun pause() {
        player.pause()
        videoControlsCore?.updatePlaybackState(false)
    }

    fun seekTo(milliseconds: Long) = player.seekTo(milliseconds.toInt())

    fun restart(): Boolean {
        val uri = uri ?: return false
        player.setVideoURI(uri)
        start()
        return true
    }

    fun release() = player.stopPlayback()

    override fun onDetachedFromWindow() {
        if (releaseOnDetach) release()
        super.onDetachedFromWindow()
    }
}
