/*
 * Handles taps on the album fragment's participants row according to the cell's position. On the
 * invite cell, incognito users get a sticky EventBus event instead. With no stored album, the
 * album creation dialog is offered. Otherwise the fragment's invite is called with the current
 * album, but only when it has an external id. The participants cell opens a dialog over the
 * adapter's data. A user picked there, like a tap on any other cell, leads to that user's assets
 * in the current album.
 */
package com.branedor.camera.ui.fragments

import androidx.navigation.fragment.findNavController
import com.branedor.camera.bus.EventIncognitoModeDialog
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.ui.dialogs.CreateAlbumDialog
import com.branedor.camera.ui.dialogs.ParticipantsAlbumDialog
import com.branedor.common.adapters.RVClickListener
import com.branedor.common.extensions.animatedNavigate
import com.branedor.common.utils.ResultListener
import org.greenrobot.eventbus.EventBus

internal class ParticipantsRowClickListener(val fragment: AlbumFragment) : RVClickListener<User> {
    override fun onCellClicked(user: User, position: Int) {
        // The action depends on position, not on user: cell 1 invites, cell 2 opens the
        // participants dialog, any other opens user's assets.
        when (position) {
            1 -> {
                if (UserStorage.isIncognito) {
                    EventBus.getDefault().postSticky(EventIncognitoModeDialog())
                    return
                }
                // No current album yet: offer to create one instead of inviting
                if (CurrentAlbumStorage.allData == null) {
                    CreateAlbumDialog.newInstance().show(fragment.parentFragmentManager, "")
                    return
                }
                // A missing instance or external id ends the tap silently, with no invite sent.
                val allData = CurrentAlbumStorage.instance?.allData ?: return
                if (allData.externalId == null) return
                fragment.invite(allData)
            }
            2 -> {
                // The dialog gets the adapter's whole current list, not the tapped user.
                ParticipantsAlbumDialog.newInstance(fragment.participantsAlbumAdapter.data)
                        .show(fragment.parentFragmentManager)
                        .withListener(object : ResultListener<User> {
                            override fun onResult(data: User) {
                                // The selected user and the current album data are passed as
                                // arguments of the generated navigation direction.
                                fragment.findNavController().animatedNavigate(AlbumFragmentDirections
                                        .actionAlbumFragmentToUserAssetsFragment(data, CurrentAlbumStorage.instance!!.allData!!))
                            }
                        })
            }
            else -> fragment.findNavController()
                    .animatedNavigate(AlbumFragmentDirections
                            .actionAlbumFragmentToUserAssetsFragment(user, CurrentAlbumStorage.instance!!.allData!!))
        }
    }
}
