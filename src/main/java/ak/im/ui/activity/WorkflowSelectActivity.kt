/*
 * Shows the options of one select field of a workflow as a list and returns the tapped option's
 * tag string as SELECTED_VALUE with RESULT_OK. The field is looked up from the WORKFLOW_ID and
 * FIELD_ID extras; missing extras become empty strings, and when no field is found the activity
 * finishes without setting a result.
 */
package ak.im.ui.activity

import app.ui.adapter.SelectFieldAdapter
import app.im.BroadcastActions
import app.im.R
import ak.im.module.BaseField
import ak.im.module.SelectField
import ak.im.sdk.manager.WorkflowManager
import im.ui.view.RecyclerViewItemDecoration
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WorkflowSelectActivity : SlideBaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private var titleView: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content is set, so it precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow_select)
        titleView=find(this,R.id.tv_title_back)
        titleView?.setOnClickListener {
            finish()
        }
        recyclerView = find(this, R.id.rv)
        val workflowId = intent.getStringExtra(BroadcastActions.WORKFLOW_ID) ?: ""
        val fieldId = intent.getStringExtra(BroadcastActions.FIELD_ID) ?: ""
        val baseField: BaseField = WorkflowManager.getInstance().getBaseFieldByWorkflowIdAndFieldId(workflowId, fieldId)
                ?: run {
                    finish()
                    return
                }
        titleView?.text=baseField.name

        // The field found must be a SelectField, since this cast throws for any other BaseField.
        val adapter = SelectFieldAdapter(this, (baseField as SelectField).values) {
            val intent = Intent()
            // The clicked item's tag must hold a String, as the cast throws otherwise.
            intent.putExtra(BroadcastActions.SELECTED_VALUE, it.tag as String)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        val dividerConfig = RecyclerViewItemDecoration.DividerBuilder.defaultZeroMarginBuilder().build()
        val itemDecoration = RecyclerViewItemDecoration(this, dividerConfig)
        itemDecoration.bottomDivider = true
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter
    }
}
