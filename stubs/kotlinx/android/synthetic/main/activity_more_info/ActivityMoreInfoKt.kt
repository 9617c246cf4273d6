// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_more_info, read on an activity.
package kotlinx.android.synthetic.main.activity_more_info

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import ak.view.AKSwitchBtn
import app.im.R

val Activity.tv_title_back: TextView get() = findViewById(R.id.tv_title_back)
val Activity.tvShareCard: TextView get() = findViewById(R.id.tvShareCard)
val Activity.btn_block: TextView get() = findViewById(R.id.btn_block)
val Activity.complain: TextView get() = findViewById(R.id.complain)
val Activity.btnDeleteFriend: Button get() = findViewById(R.id.btnDeleteFriend)
val Activity.mRecvMessageSwitch: AKSwitchBtn get() = findViewById(R.id.mRecvMessageSwitch)
val Activity.mScreenShotPunishSwitch: AKSwitchBtn get() = findViewById(R.id.mScreenShotPunishSwitch)
