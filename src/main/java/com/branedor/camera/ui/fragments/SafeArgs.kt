// The navigation graph's Safe Args classes for these screens, written by hand as the Safe Args
// Gradle plugin would have generated them (only the members the screens call).
package com.branedor.camera.ui.fragments

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.branedor.camera.R
import com.branedor.camera.model.db.entity.AlbumEntity
import com.branedor.camera.rest.models.pojo.User

/** An action with its arguments. */
open class ArgsDirections(private val actionId: Int, protected val bundle: Bundle = Bundle()) : NavDirections {
    override fun getActionId() = actionId
    override fun getArguments() = bundle
}

/**
 * Shared by the actions that open the user screen. The user goes into the bundle under "user", the
 * same key UserFragmentArgs.fromBundle reads back, so each action only supplies its own id.
 */
internal fun toUser(actionId: Int, user: User): NavDirections = ArgsDirections(actionId, UserFragmentArgs(user).toBundle())

/**
 * The private constructor makes the class only a namespace, and actions come from the companion's
 * factories.
 */
class AlbumFragmentDirections private constructor() {
    class ActionAlbumFragmentToCameraFragment internal constructor() : ArgsDirections(R.id.action_albumFragment_to_cameraFragment) {
        /**
         * Writes into the bundle held by the base class and returns the same object, so the call
         * chains onto the factory's result. Without it the bundle has no "openMenu" key.
         */
        fun setOpenMenu(openMenu: Boolean) = apply { bundle.putBoolean("openMenu", openMenu) }
    }

    companion object {
        fun actionAlbumFragmentToCameraFragment() = ActionAlbumFragmentToCameraFragment()
        /**
         * Actions without arguments use ActionOnlyNavDirections, which carries an empty bundle.
         */
        fun actionAlbumFragmentToAlbumDetailsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_albumFragment_to_albumDetailsFragment)
        fun actionAlbumFragmentToPhotosViewActivity(): NavDirections = ActionOnlyNavDirections(R.id.action_albumFragment_to_photosViewActivity)
        fun actionAlbumFragmentToAboutFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_albumFragment_to_aboutFragment)
        fun actionAlbumFragmentToUserFragment(user: User) = toUser(R.id.action_albumFragment_to_userFragment, user)
        /**
         * The arguments are packed by UserAssetsFragmentArgs, so the keys match what its
         * fromBundle reads.
         */
        fun actionAlbumFragmentToUserAssetsFragment(user: User, album: AlbumEntity): NavDirections =
            ArgsDirections(R.id.action_albumFragment_to_userAssetsFragment, UserAssetsFragmentArgs(user, album).toBundle())
    }
}

class AlbumDetailsFragmentDirections private constructor() {
    companion object {
        fun actionAlbumDetailsFragmentToUserFragment(user: User) = toUser(R.id.action_albumDetailsFragment_to_userFragment, user)
    }
}

class PhotosFragmentDirections private constructor() {
    companion object {
        fun actionPhotosFragmentToEditPhotoDetailsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_photosFragment_to_editPhotoDetailsFragment)
    }
}

class UserAssetsFragmentDirections private constructor() {
    companion object {
        fun actionUserAssetsFragmentToPhotosViewActivity(): NavDirections = ActionOnlyNavDirections(R.id.action_userAssetsFragment_to_photosViewActivity)
        fun actionUserAssetsFragmentToUserFragment(user: User) = toUser(R.id.action_userAssetsFragment_to_userFragment, user)
    }
}

class UserFragmentDirections private constructor() {
    class ActionUserFragmentToCameraFragment internal constructor() : ArgsDirections(R.id.action_userFragment_to_cameraFragment) {
        /**
         * Like setOpenMenu: if it is never called, no "isSimpleReturn" key is put in the bundle.
         */
        fun setIsSimpleReturn(isSimpleReturn: Boolean) = apply { bundle.putBoolean("isSimpleReturn", isSimpleReturn) }
    }

    companion object {
        fun actionUserFragmentToCameraFragment() = ActionUserFragmentToCameraFragment()
    }
}

class UserFragmentArgs(val user: User) : NavArgs {
    fun toBundle() = Bundle().apply { putSerializable("user", user) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = UserFragmentArgs(bundle.getSerializable("user") as User)
    }
}

class UserAssetsFragmentArgs(val user: User, val album: AlbumEntity) : NavArgs {
    /**
     * Both values must be Serializable, and the keys "user" and "album" must match fromBundle
     * below.
     */
    fun toBundle() = Bundle().apply {
        putSerializable("user", user)
        putSerializable("album", album)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = UserAssetsFragmentArgs(bundle.getSerializable("user") as User, bundle.getSerializable("album") as AlbumEntity)
    }
}
