// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_red_package_detail, read on an activity.
package kotlinx.android.synthetic.main.activity_red_package_detail

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.R

/**
 * Each getter runs findViewById on every read; Kotlin Android Extensions' generated getters cache
 * views per activity.
 */
val Activity.mainHeadView: RelativeLayout get() = findViewById(R.id.mainHeadView)
val Activity.mainHeadBack: TextView get() = findViewById(R.id.mainHeadBack)
val Activity.bg: ImageView get() = findViewById(R.id.bg)
val Activity.mTVRedPackageTitle: TextView get() = findViewById(R.id.mTVRedPackageTitle)
val Activity.mTVRedPackageFrom: TextView get() = findViewById(R.id.mTVRedPackageFrom)
val Activity.mTVRedPackageStatus: TextView get() = findViewById(R.id.mTVRedPackageStatus)
val Activity.mLLGroupRedPacketStatus: LinearLayout get() = findViewById(R.id.mLLGroupRedPacketStatus)
val Activity.mTVGroupRedPacketStatus: TextView get() = findViewById(R.id.mTVGroupRedPacketStatus)
val Activity.mBtnMyFortune: Button get() = findViewById(R.id.mBtnMyFortune)
val Activity.mRVRedPackageDetail: RecyclerView get() = findViewById(R.id.mRVRedPackageDetail)
