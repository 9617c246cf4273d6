// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_email_register, read on an activity.
package kotlinx.android.synthetic.main.activity_email_register

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.im.R

/**
 * No cache: each read searches again, unlike Kotlin Android Extensions, which caches views per
 * activity.
 */
val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.beep_set_btn: ImageView get() = findViewById(R.id.beep_set_btn)
val Activity.loginX: TextView get() = findViewById(R.id.loginX)
val Activity.bind_phone_text: TextView get() = findViewById(R.id.bind_phone_text)
val Activity.accountInput: EditText get() = findViewById(R.id.accountInput)
val Activity.codeInput: EditText get() = findViewById(R.id.codeInput)
val Activity.get_code: Button get() = findViewById(R.id.get_code)
val Activity.new_agree_privacy_txt: TextView get() = findViewById(R.id.new_agree_privacy_txt)
val Activity.sign_continue: Button get() = findViewById(R.id.sign_continue)
val Activity.has_account: TextView get() = findViewById(R.id.has_account)
