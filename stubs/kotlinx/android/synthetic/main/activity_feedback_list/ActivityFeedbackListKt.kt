// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_feedback_list, read on an activity.
package kotlinx.android.synthetic.main.activity_feedback_list

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.im.R

val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.title_view: TextView get() = findViewById(R.id.title_view)
val Activity.ai_button: TextView get() = findViewById(R.id.ai_button)
val Activity.ai_img: ImageView get() = findViewById(R.id.ai_img)
val Activity.beepSearch: EditText get() = findViewById(R.id.beepSearch)
