// The view properties of fragment_about.xml, as the Kotlin Android Extensions plugin made them.
package kotlinx.android.synthetic.main.fragment_about.view

import android.view.View
import android.widget.TextView
import com.branedor.camera.R

val View.versionTextView: TextView get() = findViewById(R.id.versionTextView)
val View.privacy: TextView get() = findViewById(R.id.privacy)
val View.terms: TextView get() = findViewById(R.id.terms)
val View.help: TextView get() = findViewById(R.id.help)
