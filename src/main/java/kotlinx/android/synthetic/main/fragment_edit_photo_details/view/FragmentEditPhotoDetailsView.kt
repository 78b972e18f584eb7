// The view properties of fragment_edit_photo_details.xml, as the Kotlin Android Extensions plugin
// made them.
package kotlinx.android.synthetic.main.fragment_edit_photo_details.view

import android.view.View
import com.branedor.camera.R
import com.google.android.material.textfield.TextInputEditText

val View.assetDescriptionEdit: TextInputEditText get() = findViewById(R.id.assetDescriptionEdit)
