// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_sign_detail, read on an activity.
package kotlinx.android.synthetic.main.activity_sign_detail

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.im.R

/**
 * Views are looked up afresh on each read here, while Kotlin Android Extensions caches them per
 * activity after the first lookup.
 */
val Activity.tv_title_back: TextView get() = findViewById(R.id.tv_title_back)
val Activity.rank: TextView get() = findViewById(R.id.rank)
val Activity.head_user_calendar: ImageView get() = findViewById(R.id.head_user_calendar)
val Activity.user_name: TextView get() = findViewById(R.id.user_name)
val Activity.user_number: TextView get() = findViewById(R.id.user_number)
val Activity.signBtn: Button get() = findViewById(R.id.signBtn)
val Activity.sign_time: TextView get() = findViewById(R.id.sign_time)
val Activity.one: LinearLayout get() = findViewById(R.id.one)
val Activity.sign_continu: TextView get() = findViewById(R.id.sign_continu)
val Activity.sign_cumulative: TextView get() = findViewById(R.id.sign_cumulative)
val Activity.sign_current: TextView get() = findViewById(R.id.sign_current)
val Activity.calendar_last_month: ImageView get() = findViewById(R.id.calendar_last_month)
val Activity.calendar_time_text: TextView get() = findViewById(R.id.calendar_time_text)
val Activity.calendar_next_month: ImageView get() = findViewById(R.id.calendar_next_month)
val Activity.calendarView: com.haibin.calendarview.CalendarView get() = findViewById(R.id.calendarView)
