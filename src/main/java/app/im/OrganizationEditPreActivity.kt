/*
 * Prepares a screen for the current user's organization entries. After the layout is set, init
 * looks up the user's detailed org name. Only when that name is non-empty does init attach an
 * OrgDepAdapter with a click listener to the list.
 */
package app.im

import app.ui.adapter.OrgDepAdapter
import ak.im.module.User
import ak.im.modules.display_name.OrgDepartmentManger
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.SwipeBackActivity
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.RecyclerView

class OrganizationEditPreActivity : SwipeBackActivity() {
    /**
     * Filled in init from the user manager, before the org name lookup.
     */
    private var user: User? = null

    private fun init() {
        user = UserManager.getInstance().userMe
        val detail = OrgDepartmentManger.getDetailOrgNameWithGroupDuty(user)
        // A null or empty name returns early and leaves the RecyclerView without an adapter, so
        // the list stays blank.
        if (detail == null || detail.length == 0) {
            return
        }

        val adapter = OrgDepAdapter(this, true)
        adapter.onViewClickListener = OrgItemClickListener()
        // Works only after setContentView. Otherwise findViewById returns null and the cast
        // throws.
        val rvPreOrgDep = findViewById<View>(R.id.rv_pre_org_dep) as RecyclerView
        rvPreOrgDep.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organization_edit_pre)
        // Called after setContentView, so the RecyclerView lookup in init can succeed.
        init()
    }

    /**
     * A nested, not inner, class, so it holds no reference to the activity.
     */
    class OrgItemClickListener : OrgDepAdapter.OnViewClickListener {
        override fun deleteClick(view: View) {
            TODO("not implemented")
        }

        override fun itemClick(view: View) {
            TODO("not implemented")
        }
    }
}
