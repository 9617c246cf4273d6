// Stands in for the view accessors that the Kotlin Android Extensions generated from layout activity_approval_notice, read on an activity.
package kotlinx.android.synthetic.main.activity_approval_notice

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.baoyz.widget.PullRefreshLayout
import android.widget.ImageView
import android.widget.TextView
import app.im.R

val Activity.mIVBack: ImageView get() = findViewById(R.id.mIVBack)
val Activity.mTVEmpty: TextView get() = findViewById(R.id.mTVEmpty)
val Activity.mLayoutPullRefresh: PullRefreshLayout get() = findViewById(R.id.mLayoutPullRefresh)
val Activity.mRVApprovalNotification: RecyclerView get() = findViewById(R.id.mRVApprovalNotification)
