// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_change_lan, read on an activity.
package kotlinx.android.synthetic.main.activity_change_lan

import android.app.Activity
import android.widget.TextView
import app.im.R

val Activity.lan_save: TextView get() = findViewById(R.id.lan_save)
val Activity.lan_list: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.lan_list)
