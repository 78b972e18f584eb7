/*
 * Builds a bubble showcase tip that points at one view. generateCase starts a
 * BubbleShowCaseBuilder with dark text, a white background and view-layout highlighting, then adds
 * a title, description, listener or next-button text only when each one is given. It returns the
 * builder without showing it.
 */
package com.branedor.camera.ui.tips

import android.graphics.Color
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.elconfidencial.bubbleshowcase.BubbleShowCase
import com.elconfidencial.bubbleshowcase.BubbleShowCaseBuilder
import com.elconfidencial.bubbleshowcase.BubbleShowCaseListener

class Tips() {
    companion object {
        fun generateCase(
                activity: FragmentActivity,
                title: String? = null,
                message: String? = null,
                nextButtonText: String? = null,
                targetView: View,
                listener: BubbleShowCaseListener? = null,
        ): BubbleShowCaseBuilder {
            val bubbleShowcaseBuilder = BubbleShowCaseBuilder(activity)
                    .targetView(targetView)
                    .textColor(Color.parseColor("#333333"))
                    .highlightMode(BubbleShowCase.HighlightMode.VIEW_LAYOUT)
                    .backgroundColor(Color.WHITE)

            // Null arguments are skipped rather than passed on, so an omitted title or message
            // leaves the builder's own setting untouched.
            if (title != null) {
                bubbleShowcaseBuilder.title(title)
            }

            if (message != null) {
                bubbleShowcaseBuilder.description(message)
            }

            if (listener != null) {
                bubbleShowcaseBuilder.listener(listener)
            }
            if (nextButtonText != null) {
                bubbleShowcaseBuilder.nextButtonText(nextButtonText)
            }
            return bubbleShowcaseBuilder
        }
    }
}
