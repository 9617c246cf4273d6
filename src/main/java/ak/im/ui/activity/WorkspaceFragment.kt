/*
 * Shows the workspace's applications as one flat list built from two parallel lists. One holds the
 * row labels and the other holds each row's app, with null for a category title. loadApps rebuilds
 * both from WorkflowManager: each category title followed by its apps, then the workflow apps. A
 * tap looks up the app at the tapped position and opens either a workflow form or an approval
 * list. The change handlers only call loadApps again.
 */
package ak.im.ui.activity

import ak.im.module.AKExternalApp
import ak.im.sdk.manager.WorkflowManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import app.blocklist.LazyBaseFragment
import app.im.BroadcastActions
import events.WorkflowChangedEvent
import events.WorkspaceChangedEvent

/**
 * The workspace tab of the main screen: the workspace's application categories and their apps,
 * one row each, reloaded when the workflows or the workspace change.
 */
class WorkspaceFragment : LazyBaseFragment() {
    private var listView: ListView? = null
    /**
     * Always the same length as apps, and rebuilt together with it.
     */
    private val rows = ArrayList<String>()
    private val apps = ArrayList<AKExternalApp?>()

    override fun getViewStubLayoutResource(): Int = app.im.R.layout.fragment_workspace

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        // If the inflated view is not a ListView, there is no adapter and no click handling.
        listView = view as? ListView
        listView?.adapter = object : ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, rows) {
            // the row's own padding, and an app's row 32dp more under its category
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                super.getView(position, convertView, parent).apply {
                    // At a density of 2.0, an app row is indented 64 pixels, while a category
                    // title gets no extra indent.
                    val indent = if (getApp(position) == null) 0 else (32 * resources.displayMetrics.density).toInt()
                    // The start padding becomes the row's end padding plus the indent.
                    setPaddingRelative(paddingEnd + indent, paddingTop, paddingEnd, paddingBottom)
                }
        }
        // Category titles have no app, so tapping them does nothing.
        listView?.setOnItemClickListener { _, _, position, _ -> getApp(position)?.let { openApp(it) } }
        loadApps()
    }

    /** The app of the row, or null for a category title. */
    fun getApp(position: Int): AKExternalApp? = apps.getOrNull(position)

    fun handleWorkspaceChangedEvent(event: WorkspaceChangedEvent) {
        loadApps()
    }

    fun handleWorkflowChangedEvent(event: WorkflowChangedEvent) {
        loadApps()
    }

    private fun loadApps() {
        // When the fragment is not attached, there is no context and nothing is loaded.
        val context = context ?: return
        rows.clear()
        apps.clear()
        for (category in WorkflowManager.instance.approvalManageList(context)) {
            rows.add(category.name)
            apps.add(null)
            for (app in category.apps) {
                rows.add(app.name)
                apps.add(app)
            }
        }
        // Workflow apps come after all categories, with no title row of their own.
        for (app in WorkflowManager.instance.workflowApps()) {
            rows.add(app.name)
            apps.add(app)
        }
        (listView?.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
    }

    /** A workflow opens its form; the approval apps open their lists. */
    private fun openApp(app: AKExternalApp) {
        // A non-empty workflowlType is passed as the workflow id of the form.
        val intent = if (app.workflowlType.isNotEmpty()) {
            Intent(context, WorkflowActivity::class.java).putExtra(BroadcastActions.WORKFLOW_ID, app.workflowlType)
        } else {
            // Any id other than the two named ones opens the copied-to-me list.
            val type = when (app.id) {
                AKExternalApp.ID_APPROVED_BY_ME -> "my_approval"
                AKExternalApp.ID_LAUNCHED_BY_ME -> "created"
                else -> "cced"
            }
            Intent(context, ApprovalMangerActivity::class.java).putExtra("EXTRA_APPROVAL_TYPE", type)
                .putExtra("EXTRA_APPROVAL_TYPE_NAME", app.name)
        }
        startActivity(intent)
    }
}
