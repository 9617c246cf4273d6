// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_complain_submit, read on an activity.
package kotlinx.android.synthetic.main.activity_complain_submit

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import app.im.R

val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.type: TextView get() = findViewById(R.id.type)
val Activity.content: EditText get() = findViewById(R.id.content)
val Activity.text_size: TextView get() = findViewById(R.id.text_size)
val Activity.sizeTitle: TextView get() = findViewById(R.id.sizeTitle)
val Activity.listView: GridView get() = findViewById(R.id.listView)
val Activity.check_privacy: CheckBox get() = findViewById(R.id.check_privacy)
val Activity.sureBtn: Button get() = findViewById(R.id.sureBtn)
