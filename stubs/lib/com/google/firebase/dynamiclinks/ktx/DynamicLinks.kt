// Stand-in for the firebase-dynamic-links-ktx members the app calls, over the Java builder of
// firebase-dynamic-links. The short-link server can't be had: shortLinkAsync completes with the
// long link that the builder makes from the given parameters.
package com.google.firebase.dynamiclinks.ktx

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()

/** What shortLinkAsync's block sets. */
class LinkParameters {
    var domainUriPrefix: String? = null
    var link: Uri? = null
    internal val parts = mutableListOf<(DynamicLink.Builder) -> Unit>()
}

class AndroidParameters {
    var fallbackUrl: Uri? = null
}

class IosParameters(val bundleId: String) {
    var appStoreId: String? = null
    var customScheme: String? = null
}

class SocialMetaTagParameters {
    var title: String? = null
    var imageUrl: Uri? = null
}

fun LinkParameters.androidParameters(init: AndroidParameters.() -> Unit) {
    val p = AndroidParameters().apply(init)
    parts += { it.setAndroidParameters(DynamicLink.AndroidParameters.Builder().apply { p.fallbackUrl?.let(::setFallbackUrl) }.build()) }
}

fun LinkParameters.iosParameters(bundleId: String, init: IosParameters.() -> Unit) {
    val p = IosParameters(bundleId).apply(init)
    parts += {
        it.setIosParameters(DynamicLink.IosParameters.Builder(bundleId).apply {
            p.appStoreId?.let(::setAppStoreId)
            p.customScheme?.let(::setCustomScheme)
        }.build())
    }
}

fun LinkParameters.socialMetaTagParameters(init: SocialMetaTagParameters.() -> Unit) {
    val p = SocialMetaTagParameters().apply(init)
    parts += {
        it.setSocialMetaTagParameters(DynamicLink.SocialMetaTagParameters.Builder().apply {
            p.title?.let(::setTitle)
            p.imageUrl?.let(::setImageUrl)
        }.build())
    }
}

fun FirebaseDynamicLinks.shortLinkAsync(init: LinkParameters.() -> Unit): Task<ShortDynamicLink> {
    val parameters = LinkParameters().apply(init)
    val builder = createDynamicLink()
    parameters.domainUriPrefix?.let(builder::setDomainUriPrefix)
    parameters.link?.let(builder::setLink)
    parameters.parts.forEach { it(builder) }
    val uri = builder.buildDynamicLink().uri
    return Tasks.forResult(object : ShortDynamicLink {
        override fun getShortLink(): Uri = uri
        // The preview link is the same long link here, whereas Firebase returns a separate preview
        // URL, and no warnings are ever reported.
        override fun getPreviewLink(): Uri = uri
        override fun getWarnings(): List<ShortDynamicLink.Warning> = emptyList()
    })
}
