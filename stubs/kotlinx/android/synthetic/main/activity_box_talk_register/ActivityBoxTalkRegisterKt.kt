// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_box_talk_register, read on an activity.
package kotlinx.android.synthetic.main.activity_box_talk_register

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.im.R

/**
 * Every access looks the view up again, unlike the accessors Kotlin Android Extensions generates,
 * which cache found views per activity.
 */
val Activity.app_name: TextView get() = findViewById(R.id.app_name)
val Activity.set_btn: ImageView get() = findViewById(R.id.set_btn)
val Activity.beep_choose_server_layout: LinearLayout get() = findViewById(R.id.beep_choose_server_layout)
val Activity.server_name_img: ImageView get() = findViewById(R.id.server_name_img)
val Activity.server_name_txt_title: TextView get() = findViewById(R.id.server_name_txt_title)
val Activity.server_name_txt: TextView get() = findViewById(R.id.server_name_txt)
val Activity.choose_server: ImageView get() = findViewById(R.id.choose_server)
val Activity.countryCodeTV: TextView get() = findViewById(R.id.countryCodeTV)
val Activity.accountInput: EditText get() = findViewById(R.id.accountInput)
val Activity.phone_error: TextView get() = findViewById(R.id.phone_error)
val Activity.check_privacy: CheckBox get() = findViewById(R.id.check_privacy)
val Activity.tv_policy: TextView get() = findViewById(R.id.tv_policy)
val Activity.tv_privacy: TextView get() = findViewById(R.id.tv_privacy)
val Activity.sign_continue: Button get() = findViewById(R.id.sign_continue)
val Activity.to_login: TextView get() = findViewById(R.id.to_login)
