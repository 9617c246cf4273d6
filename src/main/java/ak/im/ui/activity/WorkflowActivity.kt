/*
 * Builds and submits an approval form from a workflow id taken from the intent. The presenter is
 * handed that id and calls back into the activity for the title, one row per field and the submit
 * button. Each row is stored in fieldViews under its field id, so the presenter can read values
 * back, show hints and find upload presenters when it validates and submits. Picked values come
 * back by three routes. Select values and users return through onActivityResult, department
 * choices arrive as an EventBus event, and times are written straight into their row. Leaving with
 * input filled in asks for confirmation first.
 */
package ak.im.ui.activity

import ak.im.module.AttachField
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.DateTimeField
import ak.im.module.DepartmentField
import ak.im.module.InputField
import ak.im.module.SelectField
import ak.im.module.TextAreaField
import ak.im.module.User
import ak.im.module.UserField
import ak.im.utils.EventBusUtils
import ak.im.utils.GardeRexUtils
import ak.view.AKeyDialog
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.im.BroadcastActions
import app.im.R
import app.presenter.impl.UploadPresenterImpl
import app.presenter.impl.WorkflowPresenterImpl
import app.ui.adapter.UserAvatarAdapter
import event.ChooseDepartmentEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import presenter.IWorkflowPresenter
import presenter.UploadPresenter
import ui.IWorkflowView
import views.AttachmentView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The form of one workflow (the id in [BroadcastActions.WORKFLOW_ID]): one row per field, filled
 * in and submitted as a new approval.
 */
class WorkflowActivity : SwipeBackActivity(), IWorkflowView {
    /**
     * Created in onCreate before initializeViewByType, which calls back into addViewByType; every
     * other method assumes it is set.
     */
    private lateinit var presenter: IWorkflowPresenter
    private lateinit var fieldsLayout: LinearLayout
    /**
     * Rows keyed by field id. The start and end time fields map to the same shared group, and a
     * repeated id replaces the earlier entry.
     */
    private val fieldViews = HashMap<String, ViewGroup>()
    /**
     * The department row tapped last. It stays null until one is tapped, and the department event
     * is ignored until then.
     */
    private var departmentView: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before setContentView, because Android refuses window features once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workflow)
        fieldsLayout = findViewById(R.id.workflow_fields)
        findViewById<View>(R.id.tv_title_back).setOnClickListener { onBackPressed() }
        presenter = WorkflowPresenterImpl(this)
        // A missing extra is passed on as an empty id rather than null.
        presenter.initializeViewByType(intent.getStringExtra(BroadcastActions.WORKFLOW_ID) ?: "")
        // Registered so that onEventMainThread receives department choices; it is unregistered in
        // onDestroy.
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    override fun inflateTitle(title: String) {
        findViewById<TextView>(R.id.tv_title_back).text = title
    }

    override fun addViewByType(workflow: BaseWorkflow, field: BaseField) {
        // Field types not listed here return early and get no row and no map entry. Date-time
        // fields with the id starttime or endtime share one two-part row, while any other
        // date-time field gets a value row that opens the date and time pickers.
        val group: ViewGroup = when (field) {
            is InputField, is TextAreaField -> inputView(field)
            is SelectField -> valueView(field) { pickValue(workflow, field) }
            is DepartmentField -> valueView(field) { pickDepartment(it) }
            is DateTimeField -> if (field.id == "starttime" || field.id == "endtime") timeView(field) else valueView(field) { pickTime(it.findViewById(R.id.tv_2)) }
            is UserField -> userView(field)
            is AttachField -> attachView(field)
            else -> return
        }
        fieldViews[field.id] = group
        // The shared time group is already attached when its second field arrives, and adding a
        // view that has a parent throws on Android.
        if (group.parent == null) fieldsLayout.addView(group)
    }

    private fun inflateField(layout: Int, field: BaseField): ViewGroup {
        // Inflated against fieldsLayout for its layout params but not attached, so addViewByType
        // decides when to add it.
        val group = layoutInflater.inflate(layout, fieldsLayout, false) as ViewGroup
        group.findViewById<TextView>(R.id.tv_1).text = field.name
        return group
    }

    private fun inputView(field: BaseField): ViewGroup {
        val group = inflateField(R.layout.workflow_field_input, field)
        val input = group.findViewById<EditText>(R.id.workflow_input)
        // Only input and text-area fields are routed here. A maxLen of 0 or less leaves the length
        // unlimited, while for example 20 caps the input at 20 characters.
        val text = field as ak.im.module.TextField
        input.hint = text.hint
        if (text.maxLen > 0) input.filters = arrayOf(InputFilter.LengthFilter(text.maxLen))
        if (field is TextAreaField) {
            // A text area accepts line breaks and is at least three lines tall.
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            input.minLines = 3
        }
        return group
    }

    private fun valueView(field: BaseField, onPick: (ViewGroup) -> Unit): ViewGroup {
        val group = inflateField(R.layout.workflow_field_value, field)
        // The picker receives the row itself, so it can write its result into that row's tv_2.
        group.findViewById<View>(R.id.tv_2).setOnClickListener { onPick(group) }
        return group
    }

    /** Start and end time share one view group: the start in rl_start, the end in rl_end. */
    private fun timeView(field: BaseField): ViewGroup {
        // Whichever of starttime and endtime is added first inflates the group, and the second
        // reuses it. The default labels are replaced by the field names in the next step.
        val group = fieldViews["starttime"] ?: fieldViews["endtime"]
            ?: (layoutInflater.inflate(R.layout.workflow_field_time, fieldsLayout, false) as ViewGroup).also {
                it.findViewById<TextView>(R.id.tv_1).setText(R.string.workflow_start_time)
                it.findViewById<TextView>(R.id.tv_3).setText(R.string.workflow_end_time)
                val start = it.findViewById<TextView>(R.id.tv_2)
                val end = it.findViewById<TextView>(R.id.tv_4)
                start.setOnClickListener { pickTime(start) }
                end.setOnClickListener { pickTime(end) }
            }
        // starttime labels the first half; any other id reaching here labels the second half.
        group.findViewById<TextView>(if (field.id == "starttime") R.id.tv_1 else R.id.tv_3).text = field.name
        return group
    }

    private fun userView(field: UserField): ViewGroup {
        val group = inflateField(R.layout.workflow_field_user, field)
        // A single-choice field allows 1 user. A multiple field with maxCount 5 allows 5, and one
        // with maxCount 0 is unbounded at Int.MAX_VALUE.
        val max = if (!field.isMultiple) 1 else if (field.maxCount > 0) field.maxCount else Int.MAX_VALUE
        val adapter = UserAvatarAdapter(this, ArrayList(), max, true)
        adapter.addClick = View.OnClickListener {
            // Records this adapter and field with the presenter before the chooser opens. The
            // names already chosen are passed so the chooser starts from them.
            presenter.prepareForSelectUsers(adapter, field)
            GardeRexUtils.startSelectUserActivity(iBaseActivity, adapter.getCurrentUserNameList(), !field.isMultiple, max, null)
        }
        // The delete button's tag carries the User to remove.
        adapter.deleteClick = View.OnClickListener { adapter.deleteItemByPosition(it.tag as User) }
        val list = group.findViewById<RecyclerView>(R.id.rv)
        list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = adapter
        return group
    }

    private fun attachView(field: AttachField): ViewGroup {
        val group = inflateField(R.layout.workflow_field_attach, field)
        val list = group.findViewById<RecyclerView>(R.id.rv)
        list.layoutManager = LinearLayoutManager(this)
        // Each attachment row gets its own upload presenter bound to its own list. It is stored in
        // the row's tag so that queryUploadPresenter can find it again.
        val upload = UploadPresenterImpl(object : AttachmentView {
            override fun recyclerView(): RecyclerView = list
            override fun inflateRecyclerView(adapter: RecyclerView.Adapter<*>) {
                list.adapter = adapter
            }
        }, iBaseActivity, null, 1)
        group.tag = upload
        group.findViewById<View>(R.id.workflow_add_attach).setOnClickListener {
            if (upload.isAllowAddAttach) {
                // Marks this row's uploads as current, so the file picked next is added to this
                // row in onActivityResult.
                presenter.updateCurrentUploadPresenter(upload)
                upload.startPickFile(null)
            }
        }
        return group
    }

    private fun pickValue(workflow: BaseWorkflow, field: BaseField) {
        val intent = Intent(this, WorkflowSelectActivity::class.java)
        intent.putExtra(BroadcastActions.WORKFLOW_ID, workflow.id)
        intent.putExtra(BroadcastActions.FIELD_ID, field.id)
        // The request code carries the row's position. For example, the row at index 2 uses 102,
        // and onActivityResult subtracts 100 to find the row again, so rows must not move while
        // the pick is open.
        startActivityForResult(intent, REQUEST_SELECT_VALUE + fieldsLayout.indexOfChild(fieldViews[field.id]))
    }

    private fun pickDepartment(group: ViewGroup) {
        // The department comes back as an EventBus event, not an activity result, so the row is
        // remembered here.
        departmentView = group
        val intent = Intent(this, OrganizationSelectActivity::class.java)
        intent.putExtra("purpose", "choose_department")
        startActivity(intent)
    }

    /** The department picked for the department field last tapped. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChooseDepartmentEvent) {
        // The text shows the department's name, and the tag keeps the organisation object itself.
        val value = departmentView?.findViewById<TextView>(R.id.tv_2) ?: return
        value.text = event.org.getmDepartmentDisplayName()
        value.tag = event.org
    }

    /** A date, then a time of day; the text shows it and the tag keeps its milliseconds. */
    private fun pickTime(value: TextView) {
        // Both dialogs open at the current date and time.
        val c = Calendar.getInstance()
        DatePickerDialog(this, { _, y, m, d ->
            TimePickerDialog(this, { _, h, min ->
                c.set(y, m, d, h, min, 0)
                c.set(Calendar.MILLISECOND, 0)
                value.tag = c.timeInMillis
                value.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(c.timeInMillis))
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    override fun addSubmitView() {
        val submit = findViewById<View>(R.id.btn_submit)
        submit.visibility = View.VISIBLE
        // A workflow without an approve type is submitted as "serial".
        submit.setOnClickListener { presenter.submitWorkflow(presenter.currentWorkflow.approveType ?: "serial") }
    }

    override fun queryViewByBaseField(field: BaseField): ViewGroup? = fieldViews[field.id]

    override fun selectViewValue(parent: ViewGroup?, field: BaseField): String? {
        // Looks for a text input first, then tv_2, then tv_4. For the shared time row, tv_2 (the
        // start) is therefore found first. The result is trimmed, and it is null when the row or
        // those views are missing.
        val view = parent?.findViewById<TextView>(R.id.workflow_input)
            ?: parent?.findViewById(R.id.tv_2) ?: parent?.findViewById<TextView>(R.id.tv_4)
        return view?.text?.toString()?.trim()
    }

    override fun querySelectedUser(field: BaseField): List<String>? =
        (queryViewByBaseField(field)?.findViewById<RecyclerView>(R.id.rv)?.adapter as? UserAvatarAdapter)?.getCurrentUserNameList()

    /**
     * Only attachment rows carry an UploadPresenter tag; every other row yields null.
     */
    override fun queryUploadPresenter(parent: ViewGroup?): UploadPresenter? = parent?.tag as? UploadPresenter

    private fun showHint(group: ViewGroup?, text: String) {
        // A row without a hint view shows neither the hint nor the toast.
        val hint = group?.findViewById<TextView>(R.id.tv_hint) ?: return
        hint.text = text
        hint.visibility = View.VISIBLE
        iBaseActivity.showToast(text)
    }

    override fun hintError(field: BaseField) {
        showHint(queryViewByBaseField(field), getString(R.string.workflow_field_required, field.name))
    }

    override fun hintInputTooShort(parent: ViewGroup?, name: String, minLen: Int) {
        showHint(parent, getString(R.string.workflow_input_too_short, name, minLen))
    }

    override fun hintStartTimeBiggerThanEndTime(group: ViewGroup?, startTime: BaseField, endTime: BaseField) {
        showHint(group, getString(R.string.workflow_end_before_start))
    }

    override fun hideHint(group: ViewGroup?) {
        group?.findViewById<View>(R.id.tv_hint)?.visibility = View.GONE
    }

    override fun toDetailsActivity(workflowId: String) {
        val intent = Intent(this, ApprovalDetailsActivity::class.java)
        // ApprovalDetailsActivity receives the new workflow's id with the "created" approval type.
        intent.putExtra("workflowidBundleKey", workflowId)
        intent.putExtra("EXTRA_APPROVAL_TYPE", "created")
        startActivity(intent)
    }

    override fun reallyWantToFinish() {
        finish()
    }

    /** Leaving a form with something filled in asks first. */
    override fun onBackPressed() {
        // With nothing filled in, the activity closes without asking.
        if (!presenter.checkIsInputSmt()) {
            super.onBackPressed()
            return
        }
        val dialog = AKeyDialog(this)
        dialog.setTip(R.string.workflow_abandon)
            .setNegativeButton(R.string.cancel) { dialog.dismiss() }
            .setPositiveButton(R.string.confirm) {
                dialog.dismiss()
                reallyWantToFinish()
            }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results without data change nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when {
            // Request code 16 carries the chosen user names, which the presenter takes over.
            requestCode == 16 -> presenter.handleSelectedUsers(data.getStringArrayListExtra("aim_user_list"))
            // The picked file goes to the upload presenter marked current by the last attachment
            // tap; with none marked, it is dropped.
            requestCode == UploadPresenterImpl.PICK_FILE_REQUEST -> presenter.currentUploadPresenter()?.addOneUploadFileTask(data.data)
            requestCode >= REQUEST_SELECT_VALUE -> {
                // For example, code 103 reads child 3. A missing child, or one that is not a
                // ViewGroup, is ignored.
                val group = fieldsLayout.getChildAt(requestCode - REQUEST_SELECT_VALUE) as? ViewGroup ?: return
                group.findViewById<TextView>(R.id.tv_2).text = data.getStringExtra(BroadcastActions.SELECTED_VALUE)
            }
        }
    }

    companion object {
        /** Plus the row's position: the value picked for a select field. */
        private const val REQUEST_SELECT_VALUE = 100
    }
}
