/*
 * Deletes the remote copies of the selected assets with one mass-delete request. Invoking the
 * object runs deleteSelected, which builds the request from the set and hands it to the fragment's
 * enqueue helper. The response callback clears multi-select, refreshes the list and posts sticky
 * events.
 */
package com.branedor.camera.ui.fragments

import com.branedor.camera.R
import com.branedor.camera.bus.EventUpdateAlbumPage
import com.branedor.camera.rest.dialogWithBadResultNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.requests.AssetsIds
import com.branedor.camera.rest.models.responses.MassDeleteResponse
import com.branedor.camera.ui.adapters.AssetInterface
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.rest.BaseResponse
import org.greenrobot.eventbus.EventBus
import java.util.HashSet

internal class DeleteSelectedAssetsAction(private val fragment: AlbumFragment, private val set: HashSet<AssetInterface>) : () -> Unit {
    override fun invoke() = deleteSelected()


    fun deleteSelected() {
        // Every id is sent under one album id, taken from the first asset with an external record;
        // with none, no request is made.
        val albumId = set.firstOrNull {
            it.externalAsset() != null
        }?.externalAsset()?.albumId ?: return
        val list = ArrayList<String>()
        set.forEach {
            it.externalAsset()?.id?.let { id ->
                list.add(id)
            }
        }
        if (list.isEmpty()) return
        fragment.enqueue(fragment.getClient()?.deleteAssets(albumId, AssetsIds(list)), fragment.dialogWithBadResultNetworkListener { response: BaseResponse<MassDeleteResponse>? ->
            fragment.cancelMultiSelect()
            fragment.onRefreshStarted()
            EventBus.getDefault().postSticky(ToastMessageEvent(fragment.getString(R.string.remove_from_list)))

            // The page-update event goes out only when the success list has entries; the toast is
            // posted regardless.
            if (!response?.success?.list.isNullOrEmpty()) {
                EventBus.getDefault().postSticky(EventUpdateAlbumPage(ArrayList(), true))
            }

        })
    }
}
