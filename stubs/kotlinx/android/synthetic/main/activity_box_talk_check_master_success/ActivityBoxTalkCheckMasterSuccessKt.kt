// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_box_talk_check_master_success, read on an activity.
package kotlinx.android.synthetic.main.activity_box_talk_check_master_success

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import app.im.R

val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.check: Button get() = findViewById(R.id.check)
