/*
 * Robolectric tests of editing flows: profile name and avatar, album name and cover, making a
 * participant admin, and a photo's description. Each test signs in, creates a current album, opens
 * the grid and navigates with the nav controller. It drives the fragments through
 * onOptionsItemSelected with RoboMenuItem, entering edit mode before any field is typed. Results
 * are checked both in local storage or AssetsRepo and on the server through RestImp's client. Two
 * tests call stopAndStart to check that an unsaved edit still triggers the leave prompt after the
 * activity restarts.
 */
package com.branedor.camera.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.net.toFile
import androidx.navigation.findNavController
import com.branedor.camera.R
import com.branedor.camera.bytesAt
import com.branedor.camera.bus.EventSimplePhotoComplete
import com.branedor.camera.currentAlbum
import com.branedor.camera.messageDialog
import com.branedor.camera.model.db.entity.AssetEntity
import com.branedor.camera.stopAndStart
import com.branedor.camera.gridScreen
import com.branedor.camera.model.AssetsRepo
import com.branedor.camera.model.CurrentAlbumStorage
import com.branedor.camera.model.TokenStorage
import com.branedor.camera.model.UserStorage
import com.branedor.camera.rest.RestImp
import com.branedor.camera.rest.models.pojo.Token
import com.branedor.camera.rest.models.pojo.User
import com.branedor.camera.screen
import com.branedor.camera.signIn
import com.branedor.camera.startStandIn
import com.branedor.camera.ui.dialogs.MenuAlbumRoleDialog
import com.branedor.camera.waitFor
import com.google.android.material.textfield.TextInputEditText
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class EditJobsTest {

    @Test
    fun editedNameAndAvatarAreSavedToTheProfile() {
        startStandIn()
        val user = signIn("sam")
        currentAlbum("One")
        val activity = gridScreen()
        // Opens the profile of the signed-in user.
        activity.findNavController(R.id.fragment_container).navigate(AlbumFragmentDirections.actionAlbumFragmentToUserFragment(user))
        waitFor { activity.screen() is UserFragment && activity.screen()!!.view != null }
        val profile = activity.screen() as UserFragment
        // Edit mode is entered before the name is typed.
        profile.onOptionsItemSelected(RoboMenuItem(R.id.menuEdit))
        profile.requireView().findViewById<TextInputEditText>(R.id.userNameEdit).setText("Samuel")

        // A picked photo goes through the cropper and becomes the avatar
        profile.requireView().findViewById<View>(R.id.coverGallery).performClick()
        // A real 6×4 PNG, so the cropper has an image it can decode.
        val picked = File.createTempFile("avatar", ".png").apply {
            outputStream().use { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Answers the pick request with the temp file's URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The next started activity is the cropper; building and setting it up runs it, and its
        // result is handed back to the activity.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        shadowOf(activity).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The expected avatar bytes are read from the cropper's output file.
        val cropped = CropImage.getActivityResult(shadowOf(crop).resultIntent).uri.toFile().readBytes().toList()

        profile.onOptionsItemSelected(RoboMenuItem(R.id.menuDone))
        waitFor { UserStorage.instance!!.allData?.name == "Samuel" }
        assertEquals("Samuel", RestImp.instance.client.me().execute().body()!!.success!!.name)
        // The stored image path must hold exactly the cropped bytes.
        assertEquals(cropped, bytesAt(UserStorage.instance!!.allData!!.image!!))
    }

    @Test
    fun albumNameEditIsSentAndShown() {
        startStandIn()
        signIn("tia")
        val album = currentAlbum("Old name")
        val activity = gridScreen()
        activity.findNavController(R.id.fragment_container).navigate(AlbumFragmentDirections.actionAlbumFragmentToAlbumDetailsFragment())
        waitFor { activity.screen() is AlbumDetailsFragment && activity.screen()!!.view != null }
        val details = activity.screen() as AlbumDetailsFragment
        // The field is looked up once and reused across all three edits below.
        val name = details.requireView().findViewById<TextInputEditText>(R.id.albumNameEdit)
        details.onOptionsItemSelected(RoboMenuItem(R.id.menuEdit))
        name.setText("New name")
        details.onOptionsItemSelected(RoboMenuItem(R.id.menuDone))
        waitFor { RestImp.instance.client.getAlbum(album.externalId).execute().body()!!.success!!.name == "New name" }
        waitFor { CurrentAlbumStorage.allData?.name == "New name" }

        // The camera hands a cover back as a simple photo; back, then discard, drops it
        details.onOptionsItemSelected(RoboMenuItem(R.id.menuEdit))
        val cover = File.createTempFile("cover", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        EventBus.getDefault().postSticky(EventSimplePhotoComplete(AssetEntity(null, album.externalId, cover.path, album.externalId)))
        // The sticky event is removed once the details screen has consumed it.
        waitFor { EventBus.getDefault().getStickyEvent(EventSimplePhotoComplete::class.java) == null }
        activity.onBackPressedDispatcher.onBackPressed()
        // The positive button is the discard choice here.
        activity.messageDialog().requireView().findViewById<View>(com.branedor.common.R.id.dialogPositiveButton).performClick()
        details.onOptionsItemSelected(RoboMenuItem(R.id.menuEdit))
        name.setText("Renamed")
        details.onOptionsItemSelected(RoboMenuItem(R.id.menuDone))
        waitFor { RestImp.instance.client.getAlbum(album.externalId).execute().body()!!.success!!.name == "Renamed" }
        // No cover was sent, so the album image stays null.
        assertEquals(null, RestImp.instance.client.getAlbum(album.externalId).execute().body()!!.success!!.image)

        // Away from the app and back, an unsaved edit still asks before leaving
        details.onOptionsItemSelected(RoboMenuItem(R.id.menuEdit))
        name.setText("Unsaved")
        // Restarts the activity while the edit is still unsaved.
        activity.stopAndStart()
        activity.onBackPressedDispatcher.onBackPressed()
        // Looking up the message dialog is the check here; the screen then still being
        // AlbumDetailsFragment shows that back did not leave.
        activity.messageDialog()
        assertTrue(activity.screen() is AlbumDetailsFragment)
    }

    @Test
    fun adminMakesAParticipantAdmin() {
        startStandIn()
        val admin = signIn("uma")
        // Keeps the admin's token, because signing in the guest replaces it.
        val adminToken = TokenStorage.instance!!.allData
        val album = currentAlbum("Team")
        val invite = RestImp.instance.client.inviteTokenForAlbum(album.externalId).execute().body()!!.success!!.token
        val guest = signIn("vic")
        // Accepts the invite under the guest's session.
        RestImp.instance.client.inviteAcceptForAlbum(Token(invite)).execute()
        // Restores the admin session by writing the storages directly, without another sign-in.
        TokenStorage.instance!!.saveData(adminToken)
        UserStorage.instance!!.saveData(admin)
        val activity = gridScreen()
        activity.findNavController(R.id.fragment_container).navigate(AlbumFragmentDirections.actionAlbumFragmentToAlbumDetailsFragment())
        // Waits until both members are loaded.
        waitFor { (activity.screen() as? AlbumDetailsFragment)?.adapter?.data?.size == 2 }
        val details = activity.screen() as AlbumDetailsFragment
        val member = details.adapter!!.data.first { it.id == guest.id }
        details.onCellClicked(member, -1)
        waitFor { details.parentFragmentManager.fragments.any { it is MenuAlbumRoleDialog && it.view != null } }
        details.parentFragmentManager.fragments.filterIsInstance<MenuAlbumRoleDialog>().single().requireView().findViewById<android.view.View>(R.id.setAdmin).performClick()
        // The member object in the adapter is updated in place.
        waitFor { member.role == 1 }
        val roles = RestImp.instance.client.albumUsers(album.externalId).execute().body()!!.success!!.user.associate { it.id to it.role }
        // Both users must end with role 1, the same value the admin already holds.
        assertEquals(mapOf(admin.id to 1, guest.id to 1), roles)
    }

    @Test
    fun photoDescriptionIsSavedAndShown() {
        startStandIn()
        signIn("wes")
        val album = currentAlbum("Notes", photos = 1)
        val activity = gridScreen()
        val assets = RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets
        // Seeds AssetsRepo with the server's assets, so take(0) below reads the same single photo.
        AssetsRepo.reset(ArrayList(assets)).setPagePosition(1, 0)
        activity.findNavController(R.id.fragment_container).navigate(AlbumFragmentDirections.actionAlbumFragmentToPhotosViewActivity())
        waitFor { activity.screen() is PhotosFragment && activity.screen()!!.view != null }
        activity.findNavController(R.id.fragment_container).navigate(PhotosFragmentDirections.actionPhotosFragmentToEditPhotoDetailsFragment())
        waitFor { activity.screen() is EditPhotoDetailsFragment && activity.screen()!!.view != null }
        val edit = activity.screen() as EditPhotoDetailsFragment
        // Away from the app and back, back still asks about the unsaved text
        activity.stopAndStart()
        edit.requireView().findViewById<TextInputEditText>(R.id.assetDescriptionEdit).setText("Sunset")
        activity.onBackPressedDispatcher.onBackPressed()
        // The negative button keeps the user on the edit screen.
        activity.messageDialog().requireView().findViewById<View>(com.branedor.common.R.id.dialogNegativeButton).performClick()
        assertTrue(activity.screen() is EditPhotoDetailsFragment)
        edit.onOptionsItemSelected(RoboMenuItem(R.id.menuActionDone))
        waitFor { AssetsRepo.take(0).details() == "Sunset" }
        // The server must hold the description too.
        assertEquals("Sunset", RestImp.instance.client.albumGrid(album.externalId, userId = null).execute().body()!!.success!!.assets.single().description)
    }
}
