// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_approval_opinion, read on an activity.
package kotlinx.android.synthetic.main.activity_approval_opinion

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.im.R

val Activity.mainHeadBack: TextView get() = findViewById(R.id.mainHeadBack)
val Activity.mETReason: EditText get() = findViewById(R.id.mETReason)
val Activity.btnAgree: Button get() = findViewById(R.id.btnAgree)
val Activity.btnReject: Button get() = findViewById(R.id.btnReject)
val Activity.mBtnTurnOver: Button get() = findViewById(R.id.mBtnTurnOver)
