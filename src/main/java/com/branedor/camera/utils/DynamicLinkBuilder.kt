/*
 * Builds and shares an album invitation link. The token request runs through the fragment's
 * network helper. On success, Firebase Dynamic Links is asked for a short link whose deep link
 * carries the token, the album's external id and the current user's id, and an analytics event is
 * logged. The short link is then offered through the system share chooser as plain text. On each
 * path shown (link created, link failed, request failed) the fragment's progress dialog is
 * cancelled.
 */
package com.branedor.camera.utils

import android.content.Intent
import android.net.Uri
import com.branedor.camera.R
import com.branedor.camera.model.UserStorage
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.dialogFullNetworkListener
import com.branedor.camera.rest.enqueue
import com.branedor.camera.rest.models.pojo.Token
import com.branedor.common.fragments.BaseFragment
import com.branedor.common.rest.BaseResponse
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import retrofit2.Call

class DynamicLinkBuilder {
    companion object {
        fun <T : BaseResponse<Token>> dynamicLinkInvite(fragment: BaseFragment, call: Call<T>, album: AlbumEntity) {
            fragment.enqueue(call,
                fragment.dialogFullNetworkListener(false, { response ->
                    val accessToken = response.success?.token
                    FirebaseDynamicLinks.getInstance().shortLinkAsync {
                        domainUriPrefix = "https://invite.example/"
                        // When no user data is stored, the uid parameter is left empty rather than
                        // omitted.
                        val longLink = "https://www.app.example?t=$accessToken&a=${album.externalId}&v=1.3.3 (135)&uid=${UserStorage.instance?.allData?.id ?: ""}"
                        Analytics.logEvent(
                            "invite_album",
                            Pair("deep_link", longLink),
                            Pair("user_id_invite", UserStorage.instance?.allData?.id ?: ""),
                        )

                        // This long link is the target the short link resolves to once the app
                        // opens it.
                        link = Uri.parse(longLink)

                        androidParameters {
                            // Android clients without the app are sent to this fallback address
                            // instead of the deep link.
                            fallbackUrl = Uri.parse("http://onelink.example/app")
                        }
                        // The iOS parameters take the app's bundle id, and the custom scheme
                        // reuses the same value.
                        iosParameters("com.branedor.camera") {
                            appStoreId = "APP_STORE_ID"
                            customScheme = "com.branedor.camera"
                        }

                        socialMetaTagParameters {
                            // A missing user name appears as the text null in the preview title.
                            title = "${UserStorage.instance?.allData?.name} invited you to join album: \"${album.name}\""
                            val image = album.image
                            // An album without an image gets a link preview with no image.
                            if (image != null) imageUrl = Uri.parse(image)
                        }
                    }.addOnSuccessListener { result ->
                        fragment.cancelProgressDialog()
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        // Only the short link is shared; the long link with the token stays inside
                        // the dynamic link.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, result.shortLink.toString())
                        sendIntent.type = "text/plain"
                        fragment.startActivity(Intent.createChooser(sendIntent, fragment.getString(R.string.invite_using)))
                    }.addOnFailureListener {
                        fragment.cancelProgressDialog()
                    }
                }, {
                    // The second listener callback only cancels the dialog, so no link is built
                    // when the token request fails.
                    fragment.cancelProgressDialog()
                })
            )
        }

    }
}
