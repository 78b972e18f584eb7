/*
 * Shows an About screen with a fixed version label, links that open policy pages in an external
 * viewer, and a help button that opens a mail chooser. While the fragment is visible it changes
 * the shared activity toolbar: black title text, transparent background, and a centered title.
 * onStart centers the title and onStop puts it back to start-aligned, so the two calls must stay
 * paired.
 */
package com.branedor.camera.ui.fragments

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import com.branedor.camera.R
import com.branedor.common.fragments.BaseFragment
import kotlinx.android.synthetic.main.fragment_about.view.*

class AboutFragment : BaseFragment(), View.OnClickListener {

    override var title: String? = "About Photica"
    override fun shouldShowBackButton(): Boolean = true
    override fun navArrowRes(): Int = R.drawable.ic_back_red
    override fun isDrawerLocked(): Boolean = true
    override fun getLayoutRes(): Int {
        return R.layout.fragment_about
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework never invokes onCreateOptionsMenu, so the empty menu
        // below would not be inflated.
        setHasOptionsMenu(true)
    }

    override fun hideNavIcon(): Boolean {
        return false
    }

    override fun initViews(view: View) {
        with(view){
            // The version text is fixed here and is not read from the installed package.
            versionTextView.text = "Version 1.3.3 (135)"

            toolbarTitleColor(Color.BLACK)
            toolbarBackgroundColor(R.color.transparent)
            privacy.setOnClickListener {
                openLink("https://www.photica.example/copy-of-privacy-policy")
            }
            terms.setOnClickListener {
                openLink("https://www.photica.example/copy-of-terms-conditions")
            }
            help.setOnClickListener {
                // ACTION_SENDTO with a mailto URI offers only apps that handle that scheme.
                val intent = Intent(Intent.ACTION_SENDTO)
                // Uri.encode percent-encodes the address and the subject, so the spaces in the
                // subject become %20 and the URI stays parseable.
                val uriText = "mailto:" + Uri.encode("support@photica.example") +
                        "?subject=" + Uri.encode("Photica support and feedback")
                intent.data = Uri.parse(uriText)
                startActivity(Intent.createChooser(intent, getString(R.string.support_feedback)))
            }
        }
    }

    override fun onClick(v: View) {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_empty, menu)
    }

    override fun onStart() {
        super.onStart()
        baseActivity?.toolbarTitle?.gravity = Gravity.CENTER
    }

    override fun onStop() {
        // This resets the title gravity before super.onStop, so the next screen gets a
        // start-aligned title.
        baseActivity?.toolbarTitle?.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        super.onStop()
    }

    private fun openLink(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // If the fragment is detached, context is null and no activity is started.
        context?.startActivity(intent)
    }
}
