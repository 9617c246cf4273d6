// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_input_file_pwd, read on an activity.
package kotlinx.android.synthetic.main.activity_input_file_pwd

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.im.R

val Activity.tv_title_back: TextView get() = findViewById(R.id.tv_title_back)
val Activity.codeInput: EditText get() = findViewById(R.id.codeInput)
val Activity.hintTV: TextView get() = findViewById(R.id.hintTV)
val Activity.nextStep: Button get() = findViewById(R.id.nextStep)
