// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_set_pwd, read on an activity.
package kotlinx.android.synthetic.main.activity_set_pwd

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import app.im.R
import im.ui.view.PasswordEditText

val Activity.mIVBack: ImageView get() = findViewById(R.id.mIVBack)
val Activity.mETAccountPWD: EditText get() = findViewById(R.id.mETAccountPWD)
val Activity.mBtnConfirm: Button get() = findViewById(R.id.mBtnConfirm)
val Activity.mETDealPWD: PasswordEditText get() = findViewById(R.id.mETDealPWD)
val Activity.mETConfirmDealPWD: PasswordEditText get() = findViewById(R.id.mETConfirmDealPWD)
