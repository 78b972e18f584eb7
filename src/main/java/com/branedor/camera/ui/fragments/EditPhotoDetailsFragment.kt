/*
 * Shows one asset's details and lets the user edit and save its description. initViews reads the
 * asset at AssetsRepo.position, fills the views through applyData, and registers a back callback.
 * That callback and the text watcher both compare the field against the stored description, which
 * decides whether leaving needs a prompt and whether the done item shows. Choosing done sends the
 * text with updateAsset; on success the returned asset replaces the repo entry, a sticky
 * EventUpdateAsset is posted and the fragment goes back.
 */
package com.branedor.camera.ui.fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.branedor.camera.R
import com.branedor.camera.bus.EventUpdateAsset
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.rest.dialogWithBadResultNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.requests.UpdateDescriptionRequest
import com.branedor.camera.ui.adapters.AssetInterface
import com.branedor.common.extensions.showMessageDialog
import com.branedor.common.fragments.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import kotlinx.android.synthetic.main.fragment_edit_photo_details.view.*
import org.greenrobot.eventbus.EventBus

class EditPhotoDetailsFragment : BaseFragment() {

    private var backCallback : OnBackPressedCallback? = null

    override var title: String? = ""
    private var itemDone: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Portrait is locked for this fragment's lifetime; onDestroy switches the activity to
        // full-sensor orientation.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onDestroy() {
        super.onDestroy()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    override fun initViews(view: View) {
        val asset = AssetsRepo.take(AssetsRepo.position)

        // Ask before leaving when the description has unsaved changes
        backCallback =
            requireActivity().onBackPressedDispatcher.addCallback {
            // orEmpty makes a null description equal to an empty field, so an asset without
            // details and a blank field leave without a prompt.
            if (asset.details().orEmpty() != view.assetDescriptionEdit.text.toString()) {
                activity?.showMessageDialog(
            getString(R.string.changes_not_saved),
            getString(R.string.discard_changes), getString(R.string.discard), getString(R.string.cancel), true,
            positiveAction = {
                remove()
                back()
            }
        )
            } else {
                // Disabling and removing the callback first is required, because otherwise the
                // dispatcher would hand this same back press straight back to this callback and
                // loop.
                isEnabled = false
                remove()
                activity?.onBackPressedDispatcher?.onBackPressed()
            }

        }

        initToolbarForFragment(true, view.findViewById<Toolbar>(R.id.toolbar))

        view.assetDescriptionEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // While itemDone is still null because the menu is not yet created, nothing
                // changes here. Done shows only when the text differs from the saved description.
                itemDone?.isVisible = asset.details().orEmpty() != editable.toString()

                // Shows the current length over 200, so 12 typed characters give "12/200".
                view.findViewById<TextView>(R.id.counter)?.text = "${editable.toString().length}/200"
            }
        })
        // The watcher is added before applyData calls setText, so loading the text also fires
        // afterTextChanged and sets the counter and the done item's visibility.
        applyData(view, asset)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_done, menu)
        // Kept so the text watcher can show or hide it.
        itemDone = menu.findItem(R.id.menuActionDone)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The position is read when the item is clicked, not when the view was set up.
        val asset = AssetsRepo.take(AssetsRepo.position)

        when (item.itemId) {
            // Missing album or asset ids are sent as empty strings. The description is read from
            // the field at click time.
            R.id.menuActionDone -> enqueue(getClient()?.updateAsset(
                asset.albumId() ?: "", asset.id() ?: "", UpdateDescriptionRequest(requireView().findViewById<TextInputEditText>(R.id.assetDescriptionEdit)
                    .text.toString())
            ), dialogWithBadResultNetworkListener { data ->
                data?.success?.let {
                    AssetsRepo.set(AssetsRepo.position, it)
                    // Sticky posting lets subscribers that register later still receive the
                    // updated asset.
                    EventBus.getDefault().postSticky(EventUpdateAsset(it))
                    // The callback is dropped first so back() is not intercepted by the
                    // unsaved-changes check, which would still compare against the old asset held
                    // by initViews.
                    backCallback?.remove()
                    back()
                }
            })
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        // initViews adds a new callback on each setup; removing it here keeps old ones from piling
        // up on the activity's dispatcher. onStart adds it again.
        backCallback?.remove()

        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // Removing before adding keeps a single registration and moves the callback to the top,
        // since the dispatcher runs the most recently added enabled callback first.
        backCallback?.let { it.remove(); requireActivity().onBackPressedDispatcher.addCallback(it) }
    }

    private fun applyData(mView: View? = view, asset: AssetInterface) {
        // With no view attached, nothing is filled in.
        mView ?: return
        mView.findViewById<ImageView>(R.id.icon)?.let { Glide.with(mView).load(asset.pathToAsset()).into(it) }
        mView.findViewById<TextView>(R.id.albumName)?.text = CurrentAlbumStorage.allData?.name
        mView.findViewById<TextView>(R.id.ownerName)?.text = asset.owner()
        mView.findViewById<TextView>(R.id.created)?.text = asset.created()
        mView.findViewById<TextView>(R.id.posted)?.text = asset.posted()
        mView.findViewById<TextInputEditText>(R.id.assetDescriptionEdit)?.setText(asset.details())
        // A null description counts as length 0, giving "0/200".
        mView.findViewById<TextView>(R.id.counter)?.text = "${asset.details()?.length ?: 0}/200"
    }

    override fun hideNavIcon() = false
    override fun isDrawerLocked() = true
    override fun shouldShowBackButton() = true
    override fun getLayoutRes() = R.layout.fragment_edit_photo_details
}
