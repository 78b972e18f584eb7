/*
 * Deletes the asset shown in the pager, with one path per asset kind. A null or external asset is
 * removed through a server call. A local asset is removed by deleting its file and its database
 * row on a background thread. Both paths then remove the asset from AssetsRepo and post a sticky
 * EventUpdateAlbumPage. If the repo is then empty the fragment goes back; otherwise the adapter
 * refreshes and the fragment takes the asset at the pager's current index. Only the server path
 * posts a toast naming the album.
 */
package com.branedor.camera.ui.fragments

import com.branedor.camera.bus.EventUpdateAlbumPage
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.model.db.DatabaseProvider
import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.ui.adapters.AssetInterface
import com.branedor.common.bus.ToastMessageEvent
import java.io.File
import org.greenrobot.eventbus.EventBus

class DeleteItemAction(private val fragment: PhotosFragment, private val asset: AssetInterface?) : () -> Unit {
    override fun invoke() {
        // A null asset also takes the server path; the repo steps after the call are then skipped.
        if (asset == null || asset.isExternalAsset()) {
            val call = fragment.getClient()?.deleteAsset(fragment.album?.externalId ?: "", asset?.externalAsset()?.id ?: "")
            fragment.enqueue(call, fragment.dialogNetworkListener(false) {
                // With no asset, isVid() is not true, so the toast says Photo.
                EventBus.getDefault().postSticky(ToastMessageEvent("${if (asset?.isVid() == true) "Video" else "Photo"} removed from ‘${fragment.album?.name}'"))
                EventBus.getDefault().postSticky(EventUpdateAlbumPage(ArrayList(), true))
                // The toast and the refresh event are posted even without an asset; only the repo
                // changes need one.
                asset?.let {
                    AssetsRepo.remove(asset)
                    // Removing the last asset leaves nothing to page through, so the fragment goes
                    // back instead of refreshing.
                    if (AssetsRepo.size() == 0) {
                        fragment.back()
                    } else {
                        fragment.adapter.notifyDataSetChanged()
                        // The asset at the pager's current index becomes the fragment's asset
                        // again, so it matches the shortened list; with no pager, index 0 is used.
                        fragment.asset = AssetsRepo.take(fragment.pager?.currentItem ?: 0)
                    }
                }
            })
        } else {
            val path = asset.pathToAsset()
            // With no path, nothing is deleted and nothing is refreshed.
            if (path != null) {
                // File and database work runs off the main thread; the repo, which the pager reads,
                // and the UI change on the main thread, as on the server path.
                Thread {
                    File(path).delete()
                    (asset as AssetEntity?)?.let {
                        // The row is deleted through the entity; if client() returns null the row
                        // is left.
                        DatabaseProvider.client()?.assetDelete(it)
                    }
                    fragment.runOnUIThread {
                        AssetsRepo.remove(asset)
                        EventBus.getDefault().postSticky(EventUpdateAlbumPage(ArrayList(), true))
                        if (AssetsRepo.size() == 0) {
                            fragment.back()
                        } else {
                            fragment.adapter.notifyDataSetChanged()
                            fragment.asset = AssetsRepo.take(fragment.pager?.currentItem ?: 0)
                        }
                    }
                }.start()
            }
        }
    }
}
