/*
 * Shows a connection banner driven by sticky connection events from EventBus. The view subscribes
 * on attach and unsubscribes on detach, and because the subscription is sticky, the last posted
 * event arrives on register, so the banner matches the current state at once. An offline event
 * shows the banner, and an online event while it is shown swaps the message and schedules the
 * delayed hide runnable, which checks lastEvent before hiding.
 */
package com.branedor.camera.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.branedor.camera.R
import com.branedor.camera.bus.EventConnectionStateChange

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NetworkStatusView : LinearLayout {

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
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initLayout(context, attrs)
    }

    var messageView: TextView? = null


    private fun initLayout(context: Context, attrs: AttributeSet?) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.view_network_status, this)
        // Centers the inflated message inside this layout.
        this.gravity = Gravity.CENTER
        initViews(view)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
        // Drops a pending hide so the runnable does not fire on a detached view.
        removeCallbacks(run)
    }

    private fun initViews(view: View) {
        messageView = view.findViewById(R.id.message)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onConnectionStatusChange(event: EventConnectionStateChange) {
        // Stored so the delayed hide can check the newest state, not the one that scheduled it:
        // online at 0 ms, offline at 1000 ms, then at 3000 ms lastEvent is offline and the banner
        // stays.
        this.lastEvent = event
        // Offline shows the banner with the offline message, also over the online message of a
        // connection that has just returned. Online while shown switches to the online message
        // and schedules a hide after 3000 ms, in place of one already scheduled.
        if (!event.isConnected) {
            setBackgroundResource(R.color.offline_color)
            messageView?.text = context.getString(R.string.offline)
            visibility = View.VISIBLE
        } else if (visibility == View.VISIBLE && event.isConnected) {
            setBackgroundResource(R.color.red)
            messageView?.text = context.getString(R.string.online)
            removeCallbacks(run)
            postDelayed(run, 3000)
        }

    }

    // Hides the banner only if the connection is still up when the delay ends
    private val run: Runnable = Runnable {
        if (lastEvent?.isConnected == true) {
            visibility = View.GONE
        }
    }

     /**
      * Null until the first event arrives; while null, the hide runnable leaves the banner
      * visible.
      */
     var lastEvent: EventConnectionStateChange? = null
}
