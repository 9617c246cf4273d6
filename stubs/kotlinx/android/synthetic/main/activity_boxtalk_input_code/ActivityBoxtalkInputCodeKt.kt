// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_boxtalk_input_code, read on an activity.
package kotlinx.android.synthetic.main.activity_boxtalk_input_code

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.im.R

val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.app_name: TextView get() = findViewById(R.id.app_name)
val Activity.enterprise_id: TextView get() = findViewById(R.id.enterprise_id)
val Activity.smsSendHint: TextView get() = findViewById(R.id.smsSendHint)
val Activity.smsCodeInput: EditText get() = findViewById(R.id.smsCodeInput)
val Activity.obtainSMSCode: TextView get() = findViewById(R.id.obtainSMSCode)
val Activity.phone_error: TextView get() = findViewById(R.id.phone_error)
val Activity.request_hint: TextView get() = findViewById(R.id.request_hint)
val Activity.sign_continue: Button get() = findViewById(R.id.sign_continue)
