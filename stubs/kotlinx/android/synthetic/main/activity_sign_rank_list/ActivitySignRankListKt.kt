// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_sign_rank_list, read on an activity.
package kotlinx.android.synthetic.main.activity_sign_rank_list

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.im.R

val Activity.tv_title_back: TextView get() = findViewById(R.id.tv_title_back)
val Activity.sign_setting_btn: ImageView get() = findViewById(R.id.sign_setting_btn)
val Activity.sign_img: ImageView get() = findViewById(R.id.sign_img)
val Activity.sign_close: LinearLayout get() = findViewById(R.id.sign_close)
val Activity.to_open_sign: TextView get() = findViewById(R.id.to_open_sign)
val Activity.sign_open: LinearLayout get() = findViewById(R.id.sign_open)
val Activity.sign_continu: TextView get() = findViewById(R.id.sign_continu)
val Activity.sign_continu_view: View get() = findViewById(R.id.sign_continu_view)
val Activity.sign_cumulative: TextView get() = findViewById(R.id.sign_cumulative)
val Activity.sign_cumulative_view: View get() = findViewById(R.id.sign_cumulative_view)
val Activity.sign_rank: ImageView get() = findViewById(R.id.sign_rank)
