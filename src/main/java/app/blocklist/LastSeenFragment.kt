/*
 * A lazily inflated page of the privacy screen with three option rows, each with a check mark. A
 * row's index is used both as the Garderex.UserLastSeenOption number and as the value compared
 * with valueForLastSeen, so row order must match those numbers. Choosing a row asks the hosting
 * PrivacySettingActivity to change the setting, and refreshData redraws the marks from the stored
 * value.
 */
package app.blocklist

import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.settings.PrivacySettingActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.im.R
import com.asim.protobuf.Garderex

/**
 * Who sees when the account was last online: everyone, contacts or nobody. The chosen option
 * goes to the server through the privacy screen.
 */
class LastSeenFragment : LazyBaseFragment() {

    /**
     * Empty until the stub is inflated, so refreshData called earlier marks nothing.
     */
    private var checks: List<ImageView> = emptyList()

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_last_seen
    }

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        val root = view ?: return
        // The host must be a PrivacySettingActivity; any other host makes this cast throw
        // ClassCastException.
        root.findViewById<View>(R.id.back).setOnClickListener {
            (activity as PrivacySettingActivity).closeFragment(this)
        }
        root.findViewById<TextView>(R.id.title).setText(R.string.last_seen_title)
        val rows = listOf(R.id.last_seen_opt1, R.id.last_seen_opt2, R.id.last_seen_opt3)
        checks = listOf(R.id.last_seen_opt1_check, R.id.last_seen_opt2_check, R.id.last_seen_opt3_check)
            .map { root.findViewById<ImageView>(it) }
        rows.forEachIndexed { index, id ->
            root.findViewById<View>(id).setOnClickListener { choose(index) }
        }
        refreshData()
    }

    private fun choose(index: Int) {
        // Tapping the current option sends nothing, and an index with no matching option number is
        // dropped.
        if (index == AppConfigManager.getInstance().valueForLastSeen()) return
        val option = Garderex.UserLastSeenOption.forNumber(index) ?: return
        (activity as PrivacySettingActivity).updateMyLastSeenSetting(option)
    }

    /** Marks the option the account has now. */
    fun refreshData() {
        val current = AppConfigManager.getInstance().valueForLastSeen()
        // INVISIBLE rather than GONE keeps each mark's space, so the rows keep their layout when
        // the choice moves.
        checks.forEachIndexed { index, check ->
            check.visibility = if (index == current) View.VISIBLE else View.INVISIBLE
        }
    }
}
