/*
 * Turns fixed legal phrases inside a text view into tappable links. The constructors and
 * setTextWithInitLinks pass text to initClickOnText. It spans the first case-insensitive match of
 * each phrase in specWords and sets up link handling. A tap calls the listener from
 * setClickListener if one is set; otherwise it opens that phrase's URL from LegalUrls in an
 * ACTION_VIEW intent.
 */
package com.branedor.common.views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class ClickableTextView : AppCompatTextView {

    /**
     * "Terms and" and "conditions" give two adjacent spans with one URL: in "Read Terms and
     * conditions" they cover 5..14 and 15..25.
     */
    private val specWords =
        mapOf(
            "Terms and" to LegalUrls.TERMS_CONDITIONS_URL,
            "conditions" to LegalUrls.TERMS_CONDITIONS_URL,
            "Privacy policy" to LegalUrls.PRIVACY_POLICY_URL
        )
    private var listener: OnClickListener? = null

    constructor(context: Context) : super(context) {
        initClickOnText(text.toString())
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initClickOnText(text.toString())
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initClickOnText(text.toString())
    }

    fun setClickListener(listener: OnClickListener) {
        this.listener = listener
    }

    private fun initClickOnText(currentText: String) {
        val view = this
        val spannableString = SpannableString(currentText)
        for (entry in specWords) {
            // Only the first match of each key gets a span.
            val startIndex = currentText.indexOf(entry.key, ignoreCase = true)
            if (startIndex >= 0) {
                spannableString.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // The listener call yields Unit, not null, so the link opens only when
                            // no listener is set. The listener gets this view, not the tapped
                            // phrase.
                            listener?.onClick(view) ?: openLink(entry.value)
                        }
                    },
                    startIndex,
                    startIndex + entry.key.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        text = spannableString
        // Without LinkMovementMethod the ClickableSpans never receive taps.
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }

    /**
     * Use this instead of plain setText, which would show the text without links.
     */
    fun setTextWithInitLinks(text: String) {
        initClickOnText(text)
    }

    private fun openLink(link: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        context.startActivity(browserIntent)
    }
}
