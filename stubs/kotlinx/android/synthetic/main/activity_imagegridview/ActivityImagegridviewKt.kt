// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_imagegridview, read on an activity.
package kotlinx.android.synthetic.main.activity_imagegridview

import android.app.Activity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.im.R

val Activity.permission_btn: TextView get() = findViewById(R.id.permission_btn)
val Activity.bottomLayout: LinearLayout get() = findViewById(R.id.bottomLayout)
val Activity.imageDirTV: TextView get() = findViewById(R.id.imageDirTV)
val Activity.originalBtn: CheckBox get() = findViewById(R.id.originalBtn)
