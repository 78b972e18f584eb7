// The navigation graph's Safe Args classes for the camera screen, written by hand as the Safe Args
// Gradle plugin would have generated them (only the members the screens call).
package com.branedor.camera.camera.fragments

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.branedor.camera.R
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.ui.fragments.toUser

class CameraFragmentDirections private constructor() {
    companion object {
        fun actionCameraFragmentToAboutFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_cameraFragment_to_aboutFragment)
        fun actionCameraFragmentToAlbumDetailsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_cameraFragment_to_albumDetailsFragment)
        fun actionCameraFragmentToUserFragment(user: User) = toUser(R.id.action_cameraFragment_to_userFragment, user)
    }
}

class CameraFragmentArgs(val useBack: Boolean = false, val isSimpleReturn: Boolean = false, val openMenu: Boolean = false) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = CameraFragmentArgs(
            bundle.getBoolean("useBack"), bundle.getBoolean("isSimpleReturn"), bundle.getBoolean("openMenu")
        )
    }
}
