// Stand-in for BubbleShowCase: a bubble with a title and a text shown next to a target view over
// a dimmed screen, with close, skip and next actions that reach the listener; a sequence shows
// its bubbles one after another.
package com.elconfidencial.bubbleshowcase

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Callbacks of a shown bubble; every one does nothing unless overridden. */
open class BubbleShowCaseListener {
    /**
     * This stub never calls onTargetClick, because its overlay covers the target, while
     * BubbleShowCase reports taps on the target.
     */
    open fun onTargetClick(bubbleShowCase: BubbleShowCase) {}
    open fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {}
    open fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {}
    open fun onBubbleClick(bubbleShowCase: BubbleShowCase) {}
    open fun onSkip() {}
    open fun onNextAction(bubbleShowCase: BubbleShowCase) {}
}

class BubbleShowCaseBuilder(internal val activity: Activity) {
    internal var targetView: View? = null
    internal var title: String? = null
    internal var description: String? = null
    internal var nextButtonText: String? = null
    internal var textColor = Color.BLACK
    internal var backgroundColor = Color.WHITE
    internal var listener: BubbleShowCaseListener? = null

    fun targetView(view: View) = apply { targetView = view }
    fun title(title: String) = apply { this.title = title }
    fun description(description: String) = apply { this.description = description }
    fun nextButtonText(text: String) = apply { nextButtonText = text }
    fun textColor(color: Int) = apply { textColor = color }
    fun backgroundColor(color: Int) = apply { backgroundColor = color }
    /**
     * The mode is ignored, because this stub only dims the whole screen and never highlights the
     * target, unlike BubbleShowCase, which cuts the target out of the dim.
     */
    fun highlightMode(mode: BubbleShowCase.HighlightMode) = this
    fun listener(listener: BubbleShowCaseListener) = apply { this.listener = listener }

    fun show() = BubbleShowCase(this, false, null).also { it.show() }
}

class BubbleShowCase internal constructor(
    private val builder: BubbleShowCaseBuilder,
    val isLastOfSequence: Boolean,
    private val onNext: (() -> Unit)?
) {
    enum class HighlightMode { VIEW_LAYOUT, VIEW_SURFACE }

    private val root = builder.activity.findViewById<ViewGroup>(android.R.id.content)
    private var overlay: View? = null

    fun show() {
        val context = builder.activity
        val listener = builder.listener
        val bubble = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(builder.backgroundColor)
            setPadding(32, 24, 32, 24)
            setOnClickListener { listener?.onBubbleClick(this@BubbleShowCase) }
            listOfNotNull(builder.title, builder.description).forEach { text ->
                addView(TextView(context).apply { this.text = text; setTextColor(builder.textColor) })
            }
            addView(LinearLayout(context).apply {
                gravity = Gravity.END
                addView(button("×") { listener?.onCloseActionImageClick(this@BubbleShowCase); dismiss() })
                if (onNext != null) addView(button("SKIP") { dismiss(); listener?.onSkip() })
                addView(button(builder.nextButtonText ?: if (isLastOfSequence) "GOT IT" else "NEXT") {
                    dismiss()
                    listener?.onNextAction(this@BubbleShowCase)
                    onNext?.invoke()
                })
            })
        }
        val target = IntArray(2).also { builder.targetView?.getLocationInWindow(it) }
        val below = target[1] + (builder.targetView?.height ?: 0)
        overlay = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            setOnClickListener { listener?.onBackgroundDimClick(this@BubbleShowCase) }
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The bubble goes only below the target or at the top of the screen, with no arrow,
            // whereas BubbleShowCase points an arrow at the target.
            if (below < root.height / 2) params.topMargin = below else params.gravity = Gravity.TOP
            addView(bubble, params)
        }
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun dismiss() {
        overlay?.let(root::removeView)
        overlay = null
    }

    private fun button(text: String, action: () -> Unit) = TextView(builder.activity).apply {
        this.text = text
        setTextColor(builder.textColor)
        setPadding(24, 16, 24, 16)
        setOnClickListener { action() }
    }
}

class BubbleShowCaseSequence {
    private val builders = mutableListOf<BubbleShowCaseBuilder>()

    fun addShowCase(builder: BubbleShowCaseBuilder) = apply { builders += builder }

    fun show() = show(0)

    private fun show(index: Int) {
        val builder = builders.getOrNull(index) ?: return
        BubbleShowCase(builder, index == builders.lastIndex) { show(index + 1) }.show()
    }
}
