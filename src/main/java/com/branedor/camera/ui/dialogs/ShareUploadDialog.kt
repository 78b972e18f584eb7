/*
 * Shows a non-cancelable progress dialog for share processing and upload, driven by sticky
 * EventBus events delivered on the main thread while the dialog is started. Progress events
 * rewrite the counter text, and a connection problem relabels the cancel button. Cancel reports -1
 * to the listener, dismisses the dialog and finishes the host activity.
 */
package com.branedor.camera.ui.dialogs

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.branedor.camera.R
import com.branedor.camera.bus.EventLoaderProblem
import com.branedor.camera.bus.EventProcessing
import com.branedor.common.dialogs.BaseDialogFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShareUploadDialog : BaseDialogFragment() {

    companion object {
        fun newInstance() = ShareUploadDialog()
    }

    private var progressView: TextView? = null

    override fun getLayoutId() = R.layout.dialog_share_upload

    override fun initViews(view: View) {
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            listener?.onResult(-1)
            dismiss()
            activity?.finish()
        }
        // Back presses and outside taps are ignored, so the way out is the cancel button.
        isCancelable = false
        progressView = view.findViewById(R.id.progress)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onConnectionUpdate(e: EventLoaderProblem) {
        // Removing the consumed sticky event keeps it from being delivered again when the dialog
        // re-registers after a restart.
        EventBus.getDefault().removeStickyEvent(e)
        requireView().findViewById<TextView>(R.id.cancel).text =
            getString(R.string.connection_share_dialog)
        requireView().findViewById<TextView>(R.id.cancel)?.isVisible = true
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdate(e: EventProcessing) {
        EventBus.getDefault().removeStickyEvent(e)
        // Shown position is one-based and never exceeds the total
        var now = e.now + 1
        // With now 9 and all 10 the label shows 10/10, and now 10 also shows 10/10 after clamping.
        if (now > e.all) now = e.all
        progressView?.text = "${if (e.isUpload) "Uploading" else "Processing"} $now/${e.all}"
    }
}
