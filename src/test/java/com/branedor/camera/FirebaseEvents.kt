package com.branedor.camera

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Records the events that reach Firebase Analytics. A test reads them with
 * @Config(shadows = [FirebaseEvents::class], instrumentedPackages = ["com.google.firebase.analytics"]).
 */
@Implements(FirebaseAnalytics::class)
class FirebaseEvents {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        logged += name to (params ?: Bundle())
    }

    companion object {
        val logged: MutableList<Pair<String, Bundle>> = CopyOnWriteArrayList()
    }
}
