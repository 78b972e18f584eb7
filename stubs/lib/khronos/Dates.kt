// Stand-in for the khronos library: the one member the app calls, Date.toString(format).
package khronos

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The date written with a SimpleDateFormat pattern, e.g. "MMM d yyyy". */
fun Date.toString(format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(this)
