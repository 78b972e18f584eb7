/*
 * Holds the link targets that ClickableTextView opens for its legal phrases.
 */
package com.branedor.common.views

object LegalUrls {
    const val TERMS_CONDITIONS_URL = "https://www.app.example/copy-of-terms-conditions"
    const val PRIVACY_POLICY_URL = "https://www.app.example/copy-of-privacy-policy"
}
