// Stands in for the view accessors that the Kotlin Android Extensions generated from layout modify_user_info_layout, read on an activity.
package kotlinx.android.synthetic.main.modify_user_info_layout

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.im.R

val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.title_name: TextView get() = findViewById(R.id.title_name)
val Activity.edit_btn: EditText get() = findViewById(R.id.edit_btn)
val Activity.confirm_btn: Button get() = findViewById(R.id.confirm_btn)
