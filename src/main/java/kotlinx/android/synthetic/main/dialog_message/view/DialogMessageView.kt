// The view properties of dialog_message.xml, as the Kotlin Android Extensions plugin made them.
package kotlinx.android.synthetic.main.dialog_message.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.branedor.common.R

/**
 * Each property calls findViewById again on every read; none of them caches the view.
 */
val View.iconTitle: ImageView get() = findViewById(R.id.iconTitle)
val View.dialogTitleTextView: TextView get() = findViewById(R.id.dialogTitleTextView)
val View.dialogMessageTextView: TextView get() = findViewById(R.id.dialogMessageTextView)
val View.dialogPositiveButton: Button get() = findViewById(R.id.dialogPositiveButton)
val View.dialogNegativeButton: Button get() = findViewById(R.id.dialogNegativeButton)
/**
 * Only subMessage has a nullable type, so a layout without this id yields null here, while the
 * other properties declare non-null views.
 */
val View.subMessage: TextView? get() = findViewById(R.id.subMessage)
