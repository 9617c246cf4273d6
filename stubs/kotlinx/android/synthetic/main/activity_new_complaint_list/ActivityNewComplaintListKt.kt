// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_new_complaint_list, read on an activity.
package kotlinx.android.synthetic.main.activity_new_complaint_list

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import app.im.R

val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.title_hint: TextView get() = findViewById(R.id.title_hint)
val Activity.add_view: TextView get() = findViewById(R.id.add_view)
val Activity.bulk_view: TextView get() = findViewById(R.id.bulk_view)
val Activity.cancel_view: TextView get() = findViewById(R.id.cancel_view)
val Activity.recalled_view: TextView get() = findViewById(R.id.recalled_view)
val Activity.mPullRefreshLayout: com.baoyz.widget.PullRefreshLayout get() = findViewById(R.id.mPullRefreshLayout)
val Activity.recycle_view: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.recycle_view)
