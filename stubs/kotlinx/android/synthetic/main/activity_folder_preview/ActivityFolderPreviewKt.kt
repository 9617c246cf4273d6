// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_folder_preview, read on an activity.
package kotlinx.android.synthetic.main.activity_folder_preview

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.im.R

val Activity.file_path_title: android.widget.EditText get() = findViewById(R.id.file_path_title)
val Activity.zip_layout: LinearLayout get() = findViewById(R.id.zip_layout)
val Activity.file_name: TextView get() = findViewById(R.id.file_name)
val Activity.file_size: TextView get() = findViewById(R.id.file_size)
val Activity.progress: ProgressBar get() = findViewById(R.id.progress)
