// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_member_list, read on an activity.
package kotlinx.android.synthetic.main.activity_member_list

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.im.R

/**
 * Lookups here are not cached, whereas Kotlin Android Extensions keeps found views in a
 * per-activity cache.
 */
val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.title_txt: TextView get() = findViewById(R.id.title_txt)
val Activity.add_member: TextView get() = findViewById(R.id.add_member)
val Activity.ll_search: LinearLayout get() = findViewById(R.id.ll_search)
val Activity.search_text: EditText get() = findViewById(R.id.search_text)
val Activity.bottom_layout: LinearLayout get() = findViewById(R.id.bottom_layout)
val Activity.to_message: TextView get() = findViewById(R.id.to_message)
val Activity.recycle_view: RecyclerView get() = findViewById(R.id.recycle_view)
val Activity.btn_refresh_view: SwipeRefreshLayout get() = findViewById(R.id.btn_refresh_view)
