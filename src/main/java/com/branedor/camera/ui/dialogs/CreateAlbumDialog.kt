/*
 * Asks the user for an album name, creates the album on the server and stores the returned album
 * in the local database. The save button and the keyboard's Go action pass a non-empty name to
 * saveAlbum. Cancel passes a default name when no album data exists yet. In incognito mode, save
 * and Go post EventIncognitoModeDialog and close instead. After the database insert, the callback
 * runs on the main thread, may make the new album current, and posts bus events. The fromReceiver
 * flag, set through newInstance, changes that last step.
 */
package com.branedor.camera.ui.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.branedor.camera.R
import com.branedor.camera.bus.EventChangeAlbum
import com.branedor.camera.bus.EventIncognitoModeDialog
import com.branedor.camera.bus.EventUpdateAlbums
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.MetaStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.rest.dialogWithBadResultNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.requests.CreateAlbum
import com.branedor.camera.utils.Analytics
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.dialogs.BaseDialogFragment
import com.branedor.common.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

class CreateAlbumDialog : BaseDialogFragment() {

    /**
     * Read only in saveAlbum's callback, where it decides whether the new album becomes current
     * and whether the list refresh and toast are posted.
     */
    var fromReceiver = false

    /**
     * Setter that returns the same dialog, so newInstance can build and configure it in one
     * expression.
     */
    private fun isFromReceiver(fromReceiver: Boolean): CreateAlbumDialog {
        this.fromReceiver = fromReceiver
        return this
    }

    override fun initViews(view: View) {
        // Incognito is checked first, so an incognito user without albums only closes the dialog
        // and never gets the default album.
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            if (UserStorage.isIncognito) {
                dismiss()
            } else if (CurrentAlbumStorage.allData == null) {
                // A user without any album still gets a default one
                saveAlbum("Shared Album 1")
            } else {
                dismiss()
            }
        }
        view.findViewById<TextView>(R.id.title).text = getString(R.string.new_album_)

        view.findViewById<TextInputEditText>(R.id.name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, so an error such as "Name is empty" or the server error
                // clears as soon as the user types.
                view.findViewById<TextInputLayout>(R.id.inputLayout)?.error = ""
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // While the name field has focus, the dialog background gets a bottom inset to stay above the keyboard
        view.findViewById<TextInputEditText>(R.id.name).setOnFocusChangeListener { field, focus ->
            val shape: Drawable = ColorDrawable(Color.WHITE)
            // When focus is lost, the inset is 0, which puts back a plain full-size white
            // background.
            val inset = (if (focus) Utils.convertDpToPixel(
                    150f,
                    field.context
                ).toInt() else 0).let { bottom ->
                InsetDrawable(shape, 0, 0, 0, bottom)
            }
            dialog?.window?.setBackgroundDrawable(inset)
        }
        // Only the keyboard's Go action submits. Any other action, or an empty name, returns false
        // so the default handling still runs. In incognito mode it asks for the incognito dialog,
        // as the save button does.
        view.findViewById<TextInputEditText>(R.id.name).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (UserStorage.isIncognito) {
                    EventBus.getDefault().postSticky(EventIncognitoModeDialog())
                    dismiss()
                    return@setOnEditorActionListener true
                }
                val name = requireView().findViewById<TextInputEditText>(R.id.name).text.toString()
                // Only an empty string is rejected, so a name of only spaces, such as "  ", is
                // still sent to the server.
                if (name.isEmpty()) {
                    requireView().findViewById<TextInputLayout>(R.id.inputLayout)?.error =
                        "Name is empty"
                } else {
                    saveAlbum(name)
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
        // Follows the same incognito and empty-name rules as the Go action, but has no return
        // value to report.
        view.findViewById<TextView>(R.id.save).setOnClickListener {
            if (UserStorage.isIncognito) {
                EventBus.getDefault().postSticky(EventIncognitoModeDialog())
                dismiss()
                return@setOnClickListener
            }
            val name = requireView().findViewById<TextInputEditText>(R.id.name).text.toString()
            if (name.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.inputLayout)?.error =
                    "Name is empty"
            } else {
                saveAlbum(name)
            }
        }
    }

    private fun saveAlbum(name: String) {
        // This is captured before the request, so the callbacks still know this was the first
        // album after storage has been filled with it.
        val firstAlbum = CurrentAlbumStorage.allData == null
        if (firstAlbum) {
            // changeAndSaveData is given a transform that returns the changed data. The flag is
            // set before the request, so it stays set whatever the response is.
            MetaStorage.instance?.changeAndSaveData {
                it.forceCameraHelp = true
                it
            }
        }
        enqueue(
            getClient()?.createAlbum(CreateAlbum(name)),
            dialogWithBadResultNetworkListener { result ->
                val album = result?.success
                if (album != null) {
                    // The insert runs on the IO scheduler, and its completion is observed on the
                    // main thread, because the callback dismisses the dialog and posts UI events.
                    val disposable = DatabaseProvider.db.client()?.albumInsertRx(album)
                        ?.subscribeOn(Schedulers.io())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.subscribe {
                            // Makes the album current. Only inside that save callback does it post
                            // EventChangeAlbum and, outside the receiver flow, the list refresh
                            // and the creation toast.
                            val onAlbumSaved: () -> Unit = {
                                CurrentAlbumStorage.instance?.saveData(album) {
                                    EventBus.getDefault().postSticky(EventChangeAlbum())
                                    if (!fromReceiver) {
                                        EventBus.getDefault()
                                            .postSticky(EventUpdateAlbums(null))
                                        EventBus.getDefault().postSticky(
                                            ToastMessageEvent(
                                                "Album '$name' created"
                                            )
                                        )
                                    }
                                    // Only a first album reports true to the listener. One example
                                    // is the cancel path that creates "Shared Album 1" when no
                                    // album existed.
                                    if (firstAlbum) listener?.onResult(true)
                                }
                            }
                            // In the receiver flow, the new album becomes current only if there is
                            // no current album data. Otherwise only EventChangeAlbum is posted
                            // before the dialog closes.
                            if (fromReceiver) {
                                Analytics.logEvent("create_new_album", albumDetails = true, album = album)
                                if (CurrentAlbumStorage.instance?.allData == null) {
                                    onAlbumSaved()
                                }
                                EventBus.getDefault().postSticky(EventChangeAlbum())
                                dismiss()
                            } else {
                                Analytics.logEvent("create_new_album", albumDetails = true, album = album)
                                onAlbumSaved()
                                dismiss()
                            }
                        }
                    // Stops here once the insert chain is subscribed. A null album, or a null
                    // database client, falls through to the error below.
                    if (disposable != null) return@dialogWithBadResultNetworkListener
                }
                // The error is shown in the input layout and the dialog stays open, so the user
                // can retry.
                requireView().findViewById<TextInputLayout>(R.id.inputLayout)?.error =
                    getString(R.string.error)
            })
    }

    override fun getLayoutId() = R.layout.dialog_album_name

    companion object {

        /**
         * fromReceiver defaults to false, which gives the normal flow with the album-list refresh
         * and the toast.
         */
        fun newInstance(fromReceiver: Boolean = false) = CreateAlbumDialog().isFromReceiver(fromReceiver)
    }
}
