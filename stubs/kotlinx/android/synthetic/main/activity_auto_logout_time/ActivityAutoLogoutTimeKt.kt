// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_auto_logout_time, read on an activity.
package kotlinx.android.synthetic.main.activity_auto_logout_time

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.im.R

/**
 * Each read calls findViewById anew, while the accessors that Kotlin Android Extensions generates
 * keep found views in a per-activity cache.
 */
val Activity.btn_back: ImageView get() = findViewById(R.id.btn_back)
val Activity.layout_1: LinearLayout get() = findViewById(R.id.layout_1)
val Activity.txt_1: TextView get() = findViewById(R.id.txt_1)
val Activity.image_1: ImageView get() = findViewById(R.id.image_1)
val Activity.layout_3: LinearLayout get() = findViewById(R.id.layout_3)
val Activity.txt_3: TextView get() = findViewById(R.id.txt_3)
val Activity.image_3: ImageView get() = findViewById(R.id.image_3)
val Activity.layout_6: LinearLayout get() = findViewById(R.id.layout_6)
val Activity.txt_6: TextView get() = findViewById(R.id.txt_6)
val Activity.image_6: ImageView get() = findViewById(R.id.image_6)
val Activity.layout_12: LinearLayout get() = findViewById(R.id.layout_12)
val Activity.txt_12: TextView get() = findViewById(R.id.txt_12)
val Activity.image_12: ImageView get() = findViewById(R.id.image_12)
val Activity.layout_24: LinearLayout get() = findViewById(R.id.layout_24)
val Activity.txt_24: TextView get() = findViewById(R.id.txt_24)
val Activity.image_24: ImageView get() = findViewById(R.id.image_24)
