package ak.im.ui.activity

import ak.im.module.AKExternalApp
import ak.im.sdk.manager.WorkflowManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import app.blocklist.LazyBaseFragment
import events.WorkflowChangedEvent
import events.WorkspaceChangedEvent

/**
 * The workspace tab of the main screen: the workspace's application categories and their apps,
 * one row each, reloaded when the workflows or the workspace change.
 */
class WorkspaceFragment : LazyBaseFragment() {
    private var listView: ListView? = null
    private val rows = ArrayList<String>()
    private val apps = ArrayList<AKExternalApp?>()

    override fun getViewStubLayoutResource(): Int = app.im.R.layout.fragment_workspace

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        listView = view as? ListView
        listView?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows)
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
        val context = context ?: return
        rows.clear()
        apps.clear()
        for (category in WorkflowManager.instance.approvalManageList(context)) {
            rows.add(category.name)
            apps.add(null)
            for (app in category.apps) {
                rows.add("    " + app.name)
                apps.add(app)
            }
        }
        (listView?.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
    }
}
