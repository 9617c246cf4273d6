// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_deactive, read on an activity.
package kotlinx.android.synthetic.main.activity_deactive

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ak.view.AKSwitchBtn
import app.im.R

val Activity.btn_back: ImageView get() = findViewById(R.id.btn_back)
val Activity.btn_auto_logout_time: LinearLayout get() = findViewById(R.id.btn_auto_logout_time)
val Activity.txt_auto_logout_time: TextView get() = findViewById(R.id.txt_auto_logout_time)
val Activity.btn_deactivate: TextView get() = findViewById(R.id.btn_deactivate)
val Activity.switch_account_auto_logout: AKSwitchBtn get() = findViewById(R.id.switch_account_auto_logout)
