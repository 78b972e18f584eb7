/*
 * Maps a menu item id chosen for the photo shown in PhotosFragment to an action on that photo. The
 * profile and cover actions first ask for write-storage permission. Inside that callback they log
 * a "photo_action" analytics event carrying the asset's path and id, using empty strings when
 * there is no asset, and then act. Download and copy start right away without a permission check,
 * and an unmatched id does nothing.
 */
package com.branedor.camera.ui.fragments

import android.Manifest
import android.content.Intent
import com.branedor.camera.R
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.rest.dialogNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.getClient
import com.branedor.camera.rest.models.pojo.Album
import com.branedor.camera.rest.models.requests.AssetId
import com.branedor.camera.ui.main.ReceiverActivity
import com.branedor.camera.utils.Analytics
import com.branedor.camera.utils.checkPermissions
import com.branedor.common.bus.ToastMessageEvent
import com.branedor.common.rest.BaseResponse
import com.branedor.common.utils.ResultListener
import org.greenrobot.eventbus.EventBus
import java.io.Serializable

class PhotosMenuListener(val fragment: PhotosFragment) : ResultListener<Int> {

  override fun onResult(result: Int) {
    when (result) {
      // Both profile ids run the same setAsProfile call and differ only in the logged action_type.
      R.id.setProfile -> {
        fragment.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
          Analytics
              .logEvent(
                      "photo_action",
                      arrayOf(
                              "action_type" to "set_user_profile",
                              "photo_url" to (fragment.asset?.pathToAsset() ?: ""),
                              "photo_id" to (fragment.asset?.id() ?: "")
                      ),
                      true,
                      true
              )
          fragment.setAsProfile()
        }
      }
      R.id.action_family -> {
        fragment.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
          Analytics
              .logEvent(
                      "photo_action",
                      arrayOf(
                              "action_type" to "set_household_profile",
                              "photo_url" to (fragment.asset?.pathToAsset() ?: ""),
                              "photo_id" to (fragment.asset?.id() ?: "")
                      ),
                      true,
                      true
              )
          fragment.setAsProfile()
        }
      }
      R.id.setCover -> {
        fragment.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
          Analytics
              .logEvent(
                      "photo_action",
                      arrayOf(
                              "action_type" to "set_album_cover",
                              "photo_url" to (fragment.asset?.pathToAsset() ?: ""),
                              "photo_id" to (fragment.asset?.id() ?: "")
                      ),
                      true,
                      true
              )
          // With no asset, only the analytics event above happens.
          fragment.asset?.run {
            // Returning from the permission lambda skips the request for non-external assets, even
            // though the event was already logged.
            if (!isExternalAsset()) return@checkPermissions

            // Before the request is built, the album's externalId and the external asset's id must
            // both be non-null, since each !! throws otherwise.
            fragment
                .enqueue(
                        fragment
                            .getClient()
                            ?.albumCover(fragment.album?.externalId!!, AssetId(fragment.asset!!.externalAsset()?.id!!)),
                        fragment.dialogNetworkListener<BaseResponse<Album>> {
                          // A sticky post keeps the toast event for subscribers that register
                          // after it is sent.
                          EventBus.getDefault().postSticky(ToastMessageEvent(fragment.getString(R.string.cover_update)))
                        })
          }
        }
      }
      // Builds the download action around this listener and invokes it at once with an empty list.
      R.id.download -> DownloadMenuResultAction(this)(emptyList())
      R.id.copy -> {

        // The extra pairs the externalId from CurrentAlbumStorage, not the fragment's album, with
        // the asset id, and either of them may be null.
        fragment
            .startActivity(
                    Intent(fragment.context, ReceiverActivity::class.java)
                        .putExtra(ReceiverActivity.INTERNAL_COPY, true)
                        .putExtra(
                                ReceiverActivity.INTERNAL_DATA,
                                (CurrentAlbumStorage.allData?.externalId to fragment.asset?.id()) as Serializable
                        )
            )
      }
    }
  }
}
