// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_emoticon_manager, read on an activity.
package kotlinx.android.synthetic.main.activity_emoticon_manager

import android.app.Activity
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import app.im.R

val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.manager: TextView get() = findViewById(R.id.manager)
val Activity.num: TextView get() = findViewById(R.id.num)
val Activity.list: GridView get() = findViewById(R.id.list)
val Activity.delete: TextView get() = findViewById(R.id.delete)
val Activity.view: android.view.View get() = findViewById(R.id.view)
