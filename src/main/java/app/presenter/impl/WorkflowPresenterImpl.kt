/*
 * Drives a form-style workflow screen: it builds one view per workflow field, reads each field's
 * value back from its view, checks the values, and submits them as a JSON object through
 * WorkflowManager.createWorkflow. initializeViewByType must run first, because it sets mWorkflow,
 * which every other method reads. checkBaseFieldsBeforeSubmit fills three maps keyed by field
 * (plain strings, user-name lists and uploaded attachments), and submitWorkflow turns those maps
 * into JSON; checkIsInputSmt runs the same pass with hints turned off. Selected users arrive
 * through prepareForSelectUsers followed by handleSelectedUsers. Signature areas are kept both as
 * JSON text and as a parsed array, and are passed to the PDF preview screen and into the
 * submission.
 */
package app.presenter.impl

import ak.application.AKApplication
import app.event.ToastEvents
import app.im.ContextBroadcaster
import app.im.R
import ak.im.module.AKStrException
import ak.im.module.AttachField
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.DateTimeField
import ak.im.module.DepartmentField
import ak.im.module.InputField
import ak.im.module.OrganizationBean
import ak.im.module.SelectField
import ak.im.module.TextAreaField
import ak.im.module.TransmissionBean
import ak.im.module.User
import ak.im.module.UserField
import ak.im.module.WorkflowCreateResult
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.BiometricSettings
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.WorkflowManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.ui.adapter.UserAvatarAdapter
import app.util.NetworkUtils
import ak.signature.PDFPreviewActivity
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.asim.protobuf.Garderex
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import ui.IWorkflowView
import presenter.IWorkflowPresenter
import presenter.UploadPresenter
import java.io.File

class WorkflowPresenterImpl(mView: IWorkflowView) : IWorkflowPresenter {

    /**
     * Set only by initializeViewByType. Calling any method that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mWorkflow: BaseWorkflow

    /**
     * Holds values for select, input, text-area, date-time and department fields. Date-times are
     * stored as the decimal text of a Long view tag, and departments as the OrganizationBean mId
     * rather than the text shown on screen.
     */
    private val stringValues = HashMap<BaseField, String>()

    /**
     * User names chosen for each UserField. An entry is stored only when at least one name was
     * selected.
     */
    private val stringListValues = HashMap<BaseField, List<String>>()

    /**
     * Uploaded attachment beans for each AttachField, stored as the list that the field's
     * UploadPresenter returned.
     */
    private val transmissionValues = HashMap<BaseField, List<TransmissionBean>>()

    /**
     * Set together with selectUsersField by prepareForSelectUsers. If either is null,
     * handleSelectedUsers adds nothing.
     */
    private var userAdapter: UserAvatarAdapter? = null

    private var selectUsersField: BaseField? = null

    /**
     * Only stored and returned here. Validation instead asks the view for the upload presenter of
     * each attachment field.
     */
    private var uploadPresenter: UploadPresenter? = null

    var mView: IWorkflowView = mView

    /**
     * Reset at the start of every check. It becomes true when any selected approver has level
     * INSTITUTE_DIRECTOR.
     */
    var isSelectedSuoZhang = false

    /**
     * Kept in step with pickedAreaArray. handlePickedAreaData sets both, and
     * removeSignatureAreaForUser edits the array and then re-serialises it here. Only this text
     * form is sent on.
     */
    private var pickedAreaJson: String? = null

    private var pickedAreaArray: JSONArray? = null


    /**
     * Walks the workflow fields in map order and reads each value from its view. When isShowToast
     * is true, it shows a hint and returns false at the first failing field. When isShowToast is
     * false, every failure check is skipped, valid values are still collected, and the method
     * always reaches the final return true.
     */
    override fun checkBaseFieldsBeforeSubmit(isShowToast: Boolean): Boolean {

        // Clearing first means a value from an earlier pass, such as a field the user has since
        // emptied, is never submitted.
        stringValues.clear()

        stringListValues.clear()

        transmissionValues.clear()

        isSelectedSuoZhang = false

        val fields = mWorkflow.getFields()

        fields?.let {

            for (entry in it.entries) {

                val value = entry.value

                // These five field types all read their current value as a string through
                // mView.selectViewValue.
                if (value is SelectField || value is DepartmentField || value is DateTimeField || value is InputField || value is TextAreaField) {

                    val group = mView.queryViewByBaseField(value)

                    var parent = group

                    // Fields with ids "starttime" and "endtime" share one view group. Their values
                    // are read from the sub-views rl_start and rl_end instead of the whole group.
                    val isStartTimeField = value.getId() == "starttime"

                    val isEndTimeField = value.getId() == "endtime"

                    var startTimeKeepView = false
                    var endTimeKeepView = false

                    if (isStartTimeField) {
                        parent = parent?.findViewById<View>(R.id.rl_start) as ViewGroup
                        startTimeKeepView = true
                    } else if (isEndTimeField) {
                        parent = parent?.findViewById<View>(R.id.rl_end) as ViewGroup
                        endTimeKeepView = true
                    }

                    val selectValue = mView.selectViewValue(parent, value)


                    // This required-but-empty check runs before any type-specific handling. With
                    // hints off, an empty required field is simply left out of the maps.
                    if (value.isRequired() && selectValue.isNullOrEmpty() && isShowToast) {
                        mView.hintError(value)
                        return false
                    }

                    // Only a standalone date field is stored here; start and end fields are stored
                    // in the endtime block below. The value is the Long tag on tv_2, and a tag of
                    // zero or less is not stored.
                    if (value is DateTimeField) {
                        if (!startTimeKeepView) {
                            if (!endTimeKeepView) {
                                parent?.let {
                                    var timeStamp = it.findViewById<TextView>(R.id.tv_2)?.tag as Long?
                                    timeStamp?.let {
                                        if (it > 0) {
                                            stringValues[value] = it.toString()
                                        }
                                    }
                                }
                            }
                        }

                    } else if (value is InputField) {

                        // Minimum length is checked only for required fields. For example, with
                        // getMinLen() of 5 the input "abc" (length 3) triggers hintInputTooShort.
                        if (value.isRequired()) {
                            if (value.getMinLen() >= 0) {
                                if (selectValue!!.length < value.getMinLen()) {
                                    if (isShowToast) {
                                        mView.hintInputTooShort(parent, value.getName()!!, value.getMinLen())
                                        return false
                                    }
                                }
                            }
                        }
                        // A non-empty value is stored whether or not the field is required.
                        if (!selectValue.isNullOrEmpty()) {
                            stringValues[value] = selectValue
                        }
                    } else if (value is TextAreaField) {
                        // Same length rule as for the input field above.
                        if (value.isRequired()) {
                            if (value.getMinLen() >= 0) {
                                if (selectValue!!.length < value.getMinLen()) {
                                    if (isShowToast) {
                                        mView.hintInputTooShort(parent, value.getName()!!, value.getMinLen())
                                        return false
                                    }
                                }
                            }
                        }
                        if (!selectValue.isNullOrEmpty()) {
                            stringValues[value] = selectValue
                        }
                    } else if (value is DepartmentField) {
                        // Stores the mId of the OrganizationBean tagged on tv_2. If there is no
                        // tag, nothing is stored even when a value is shown.
                        if (selectValue != null) {
                            parent?.let {
                                val departmentId = it.findViewById<TextView>(R.id.tv_2)?.tag as OrganizationBean?
                                if (departmentId != null) {
                                    stringValues[value] = departmentId.mId
                                }
                            }
                        }
                    } else {// selectfield
                        // The select value is stored exactly as selectViewValue returned it.
                        if (!selectValue.isNullOrEmpty()) {
                            stringValues[value] = selectValue
                        }
                    }

                    // The end field also handles the start field. Both timestamps are read from
                    // the shared group: start from the tv_2 tag in rl_start and end from the tv_4
                    // tag in rl_end. A missing tag leaves 0.
                    if (value.getId() == "endtime") {
                        var startTime = 0L
                        var endTime = 0L
                        group?.let {
                            val startParent = it.findViewById<View>(R.id.rl_start)
                            var startTimeStamp = startParent?.findViewById<TextView>(R.id.tv_2)?.tag as Long?

                            startTimeStamp?.let {
                                startTime = it
                            }

                            val endParent = it.findViewById<View>(R.id.rl_end)
                            var endTimeStamp = endParent?.findViewById<TextView>(R.id.tv_4)?.tag as Long?

                            endTimeStamp?.let {
                                endTime = it
                            }
                        }

                        // The start field is looked up by workflow id so that it can key the start
                        // value in stringValues and be named in the hint.
                        var startTimeValue = WorkflowManager.getInstance().getBaseFieldByWorkflowIdAndFieldId(mWorkflow.getId()!!, "starttime")!!
                        // The end must be strictly after the start. For example, start 1000 and
                        // end 1000 is rejected. If neither time was picked, both are 0, so this
                        // check also fails when hints are shown.
                        if (startTime >= endTime && isShowToast) {
                            mView.hintStartTimeBiggerThanEndTime(group, startTimeValue, value)
                            return false
                        }

                        // Each of the two times is stored only if it is positive.
                        if (startTime > 0) {
                            stringValues[startTimeValue] = startTime.toString()
                        }

                        if (endTime > 0) {
                            stringValues[value] = endTime.toString()
                        }
                    }

                    // Reached once this field has passed its checks, or when hints are off. It
                    // clears any error hint left on the field's view.
                    mView.hideHint(group)
                } else if (value is AttachField) {
                    // Attachment state lives in the UploadPresenter attached to the field's view.
                    // If there is none, the field is skipped entirely, including its required
                    // check.
                    val parent = mView.queryViewByBaseField(value)
                    val presenter = mView.queryUploadPresenter(parent)
                    presenter?.let {
                        // An upload that is still in progress blocks submission, so that a
                        // half-sent file is never referenced.
                        if (it.isUploading()) {
                            if (isShowToast) {
                                mView.getIBaseActivity().showToast(R.string.attachment_is_uploading_pls_wait)
                                return false
                            }
                        }
                        if (value.isRequired()) {
                            if (it.getUploadedTransmissionBean().isEmpty()) {
                                if (isShowToast) {
                                    mView.hintError(value)
                                    return false
                                }
                            }
                        }

                        // Every uploaded bean must carry a fileKey. An empty key marks a failed
                        // upload, and the toast names that file so the user can upload it again.
                        if (it.getUploadedTransmissionBean().isNotEmpty()) {
                            for (b in it.getUploadedTransmissionBean()) {
                                val fileKey = b.fileKey
                                if (fileKey.isNullOrEmpty()) {
                                    if (isShowToast) {
                                        mView.getIBaseActivity().showToast(ResourceUtils.getString(mView.getIBaseActivity(), R.string.attachment_is_upload_failed_please_upload_again, b.name))
                                        return false
                                    }
                                }
                            }
                            transmissionValues[value] = it.getUploadedTransmissionBean()

                        }
                    }

                } else if (value is UserField) {
                    // 候选人field
                    val selectedUsers = mView.querySelectedUser(value)
                    // Null and empty selections are treated the same. They fail only when the
                    // field is required and hints are shown.
                    if (selectedUsers == null || selectedUsers.isEmpty()) {
                        if (value.isRequired()) {
                            if (isShowToast) {
                                mView.hintError(value)
                                return false
                            }
                        }
                    } else {

                        // For is61Suo workflows, the approver fields must include approvers of
                        // certain levels, chosen according to the current user's own level.
                        if (mWorkflow.is61Suo()) {
                            // 校验所选层级是否满足要求
                            if (value.getId() == "approver" || value.getId() == "approvers") {
                                val userPresentLevel = BiometricSettings.getInstance().getLevel61Suo()
                                // Lists the levels that must all appear among the chosen
                                // approvers. For example, a ROOM_DIRECTOR must pick a CHIEF_STAFF,
                                // a CHARGE_DIRECTOR and an INSTITUTE_DIRECTOR, while any level not
                                // listed needs none.
                                val needSelectLevel = when (userPresentLevel) {
                                    Garderex.Level.NO_OFFICIAL_POST.name -> {
                                        arrayListOf(
                                                Garderex.Level.ROOM_DIRECTOR.name,
                                                Garderex.Level.CHIEF_STAFF.name,
                                                Garderex.Level.CHARGE_DIRECTOR.name
                                        )
                                    }
                                    Garderex.Level.ROOM_DIRECTOR.name -> {
                                        arrayListOf(
                                                Garderex.Level.CHIEF_STAFF.name,
                                                Garderex.Level.CHARGE_DIRECTOR.name,
                                                Garderex.Level.INSTITUTE_DIRECTOR.name
                                        )
                                    }
                                    Garderex.Level.CHIEF_STAFF.name -> {
                                        arrayListOf(
                                                Garderex.Level.CHARGE_DIRECTOR.name,
                                                Garderex.Level.INSTITUTE_DIRECTOR.name
                                        )
                                    }
                                    Garderex.Level.CHARGE_DIRECTOR.name -> {
                                        arrayListOf(
                                                Garderex.Level.INSTITUTE_DIRECTOR.name
                                        )
                                    }
                                    else -> {
                                        arrayListOf()
                                    }
                                }

                                // Names that UserManager cannot resolve add no level, so they
                                // cannot satisfy a requirement.
                                val selectWorkflowApproverPresentLevelList = arrayListOf<String>()

                                for (userName in selectedUsers) {
                                    val user = UserManager.getInstance().getUserInfoByName(userName, false, false)
                                    user?.let {
                                        selectWorkflowApproverPresentLevelList.add(user.getLevel61Suo())
                                        if (Garderex.Level.INSTITUTE_DIRECTOR.name == user.getLevel61Suo()) {
                                            // submitWorkflow reads this flag to decide whether an
                                            // institute director still has to be added. It is reset
                                            // to false at the start of each check.
                                            isSelectedSuoZhang = true
                                        }
                                        Log.i("IWorkflowPresenterImpl", "check selected level:${user.getNickName()}:${user.getLevel61Suo()}")
                                    }
                                }

                                // The missing levels, kept in the order of needSelectLevel.
                                val needToCheckLevelList = arrayListOf<String>()

                                for (level in needSelectLevel) {
                                    if (!selectWorkflowApproverPresentLevelList.contains(level)) {
                                        needToCheckLevelList.add(level)
                                    }
                                }

                                if (needToCheckLevelList.size > 0) {

                                    // Only the first missing level is reported. For example, a
                                    // CHIEF_STAFF who picked only a CHARGE_DIRECTOR is shown
                                    // please_select_institute_director.
                                    var hintRes = when (needToCheckLevelList[0]) {
                                        Garderex.Level.ROOM_DIRECTOR.name -> {
                                            R.string.please_select_room_director
                                        }
                                        Garderex.Level.CHIEF_STAFF.name -> {
                                            R.string.please_select_chief_staff
                                        }
                                        Garderex.Level.CHARGE_DIRECTOR.name -> {
                                            R.string.please_select_charge_director
                                        }
                                        Garderex.Level.INSTITUTE_DIRECTOR.name -> {
                                            R.string.please_select_institute_director
                                        }
                                        else -> {
                                            -1
                                        }
                                    }

                                    // This hint goes out as a toast event through EventBusUtils
                                    // rather than through the activity. The hintRes > 0 test
                                    // guards against the -1 fallback.
                                    if (isShowToast && hintRes > 0) {
                                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(hintRes))
                                        return false
                                    }
                                }
                            }
                        }

                        // Reached with a non-empty selection that passed the level check, or with
                        // hints off. The selection is then stored for submitWorkflow.
                        mView.hideHint(mView.queryViewByBaseField(value))
                        if (selectedUsers.isNotEmpty()) {
                            stringListValues[value] = selectedUsers
                        }
                    }

                }
            }
        }
        // Also returned when the workflow has no fields.
        return true
    }

    /**
     * Runs the pass with hints off, so nothing is shown, and then reports whether any field holds
     * a value. For example, only a date picked gives stringValues size 1, so the result is true.
     */
    override fun checkIsInputSmt(): Boolean {
        checkBaseFieldsBeforeSubmit(false)

        return stringValues.size > 0 || stringListValues.size > 0 || transmissionValues.size > 0
    }

    /**
     * Decides by the MIME type that FileUtil derives from the path, not by reading the file
     * contents.
     */
    override fun checkIsPDFFile(path: String): Boolean {
        val mimeType: String? = FileUtil.getMIMEType(path)
        return ("application/pdf" == mimeType)
    }


    override fun currentUploadPresenter(): UploadPresenter? {
        return uploadPresenter
    }

    override fun getCurrentWorkflow(): BaseWorkflow {
        return mWorkflow
    }


    /**
     * Finds the RecyclerView rv inside the field's view and casts its adapter to
     * UserAvatarAdapter. Returns null when the field has no view.
     */
    override fun getUserFieldAdapterByBaseField(bf: BaseField): UserAvatarAdapter? {

        var userFieldPresent = mView.queryViewByBaseField(bf)

        userFieldPresent?.let {
            return it.findViewById<RecyclerView>(R.id.rv).adapter as UserAvatarAdapter
        }
        return null
    }


    /**
     * Parses the text right away so that removeSignatureAreaForUser can edit single items, and
     * keeps the raw text for sending.
     */
    override fun handlePickedAreaData(jsonArray: String) {
        pickedAreaJson = jsonArray
        pickedAreaArray = JSON.parseArray(jsonArray)
    }

    /**
     * Each entry may carry an "@" suffix; only the part before the first "@" is looked up, and
     * names UserManager does not know are dropped. The users go into the adapter and field stored
     * by prepareForSelectUsers.
     */
    override fun handleSelectedUsers(users: ArrayList<String>?) {

        val usersAddAfterFiltered = arrayListOf<User>()

        users?.let {
            for (user in it) {
                val name = user.split("@")[0]
                UserManager.getInstance().getUserInfoByName(name, false, false)?.let {
                    usersAddAfterFiltered.add(it)
                }
            }
        }
        selectUsersField?.let {

            val userField = it as UserField

            // A single-user field takes all resolved users with no count cap applied here.
            if (!userField.isMultiple()) {
                userAdapter?.addSomeUsers(usersAddAfterFiltered)
                userAdapter?.notifyDataSetChanged()
            } else {

                userAdapter?.let { adapter ->

                    if (mWorkflow.is61Suo()) {
                        // For approver fields of is61Suo workflows, a new pick replaces the
                        // earlier selection instead of adding to it.
                        when {
                            // 单设审批人
                            userField.getId() == "approver" -> {
                                adapter.clearAllData()
                            }
                            // 多设审批人
                            userField.getId() == "approvers" -> {
                                adapter.clearAllData()
                            }
                            else -> {

                            }
                        }
                    }

                    users?.let {

                        // The cap counts the adapter's current items minus one, plus the incoming
                        // resolved users, against getMaxCount(). For example, with 4 items, 3
                        // resolved and a max of 5, diff is 1, so only the first (filtered size - 1)
                        // users are added.
                        val diff = adapter.itemCount - 1 + usersAddAfterFiltered.size - userField.getMaxCount()

                        if (diff > 0) {
                            // A negative getMaxCount() means no cap, so all resolved users are
                            // added even when diff is positive.
                            if (userField.getMaxCount() >= 0) {
                                val endInclusive = usersAddAfterFiltered.size - diff
                                adapter.addSomeUsers(usersAddAfterFiltered.subList(0, endInclusive))
                            } else {
                                adapter.addSomeUsers(usersAddAfterFiltered)
                            }

                            adapter.notifyDataSetChanged()

                        } else {
                            // Within the cap, users are added without an extra
                            // notifyDataSetChanged call here.
                            adapter.addSomeUsers(usersAddAfterFiltered)
                        }
                    }

                }
            }

        }
    }

    /**
     * The type must name a workflow that WorkflowManager knows and that has a name; otherwise the
     * !! calls throw.
     */
    override fun initializeViewByType(type: String) {

        val baseWorkflowById = WorkflowManager.getInstance().getBaseWorkflowById(type)

        Log.i("", "check work-flow:$baseWorkflowById")

        mView.inflateTitle(baseWorkflowById!!.getName()!!)

        // Stored after the title is inflated. Field views are then added in getFields order,
        // followed by the submit view.
        mWorkflow = baseWorkflowById

        val fields = baseWorkflowById.getFields()

        fields?.let {
            for (entry in it.entries) {
                mView.addViewByType(baseWorkflowById, entry.value)
            }
        }

        mView.addSubmitView()
    }

    /**
     * Must be called before handleSelectedUsers, so that the picked users reach the intended
     * field's adapter.
     */
    override fun prepareForSelectUsers(adapter: UserAvatarAdapter, baseField: BaseField) {
        userAdapter = adapter
        selectUsersField = baseField
    }

    /**
     * Compares each area's "username" against the name using equals. If several areas match, only
     * the last one is removed.
     */
    override fun removeSignatureAreaForUser(name: String) {

        var matchedItem: JSONObject? = null

        pickedAreaArray?.let {
            for (obj in it) {
                val item = obj as JSONObject
                val u_name = item.get("username")
                if (u_name == name) {
                    matchedItem = item
                }
            }
        }

        matchedItem?.let {
            pickedAreaArray?.remove(it)
            Log.w("IWorkflowPresenterImpl", "we remove area for user:$name")
            // Re-serialised so that the text later sent to the preview screen and the submission
            // matches the edited array.
            pickedAreaJson = pickedAreaArray?.toJSONString()
        }
    }

    /**
     * Opens PDFPreviewActivity to place signature areas, passing the users currently listed in the
     * "approvers" field and any areas already picked. This is refused on x86, and only logged when
     * the workflow has no "approvers" field.
     */
    override fun startPreviewPDFWithKingGrid(b: TransmissionBean) {

        if (AKApplication.isX86()) {
            mView.getIBaseActivity().showToast("this feature is not supported on x86 platform")

        } else {
            val fields = mWorkflow.getFields()

            val field = fields?.get("approvers")

            if (field == null) {
                Log.w("IWorkflowPresenterImpl", "illegal bf")
            } else {

                var userSelectList = getUserFieldAdapterByBaseField(field)?.mList


                // The class name is set explicitly, so only PDFPreviewActivity handles this
                // ACTION_VIEW intent for the local file.
                val intent = Intent(Intent.ACTION_VIEW, b.localUri) /* set action view and data uri*/

                intent.setClassName(mView.getIBaseActivity().getContext(),
                        PDFPreviewActivity::class.java.canonicalName)

                // set project pkg name key
                intent.putExtra("pkg_name_key", AKApplication.getAsimPackageName())

                intent.putExtra("pdf_file_key", b.localPath)

                intent.putExtra("k_g_license_key", AppConfigManager.getInstance().kingGridLicenseInfo)

                intent.putExtra("server_info_key", AppConfigManager.getInstance().server.severData)

                userSelectList?.let {

                    val arrayListUser = ArrayList(it)

                    intent.putExtra("users_key", arrayListUser)
                }

                intent.putExtra("aim_user", UserManager.getInstance().userMe as android.os.Parcelable)

                if (pickedAreaJson != null) {
                    intent.putExtra("picked_area_info_array_key", pickedAreaJson)
                }

                intent.putExtra("purpose", "add_signature_area")

                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when getContext() is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                mView.getIBaseActivity().getContext().startActivity(intent)
            }
        }
    }

    /**
     * Quits silently without network, then validates with hints shown. On success it builds the
     * JSON, may add one extra approver from an async query, creates the workflow on the io
     * scheduler, and handles the result on the main thread.
     */
    @SuppressLint("CheckResult")
    override fun submitWorkflow(approvalType: String) {

        if (!NetworkUtils.isNetWorkAvailable()) {
            Log.w("IWorkflowPresenterImpl", "xmpp is uneffective")
            return
        }

        val checkResult = checkBaseFieldsBeforeSubmit(true)

        if (checkResult) {
            // when handle field success
            var json = JSONObject()

            val fields = mWorkflow.getFields()

            fields?.let {
                for (entry in it.entries) {
                    val value = entry.value

                    // Text-type values are written as strings under the field's id.
                    if (value is SelectField || value is TextAreaField || value is InputField) {

                        val value1 = stringValues[value]

                        if (!value1.isNullOrEmpty()) {
                            json[value.getId()] = value1
                        }
                    } else if (value is DateTimeField || value is DepartmentField) {
                        val value1 = stringValues[value]
                        if (!value1.isNullOrEmpty()) {
                            val timeStamp = value1!!.toLong()
                            json[value.getId()] = timeStamp
                        }
                    } else if (value is UserField) {
                        // A multiple-user field becomes a JSONArray, written only if it is
                        // non-empty.
                        if (value.isMultiple()) {
                            // 创建候选人数组
                            val array = JSONArray()

                            val stringList = stringListValues[value]

                            stringList?.let {
                                for (user in it) {
                                    array.add(user)
                                }
                            }

                            if (!array.isEmpty()) {
                                json[value.getId()] = array
                            }
                        } else {
                            val stringList = stringListValues[value]

                            // A single-user field gets its first name, or null when none was
                            // selected.
                            json[value.getId()] = stringList?.get(0)
                        }

                    } else if (value is AttachField) {
                        // Attachments always go under the key "attachments", whatever the field
                        // id, so a later attachment field overwrites an earlier one. Each entry
                        // holds name, filekey and size, plus thumbkey when one exists.
                        if (value.isMultiple) {
                            val array = JSONArray()

                            val listTransmissionBean = transmissionValues[value]

                            listTransmissionBean?.let {
                                for (b in it) {
                                    val map = JSONObject()
                                    map["name"] = b.name
                                    map["filekey"] = b.fileKey

                                    if (!b.thumbKey.isNullOrEmpty()) {
                                        map["thumbkey"] = b.thumbKey
                                    }

                                    map["size"] = b.fileSize

                                    array.add(map)
                                }
                            }
                            if (!array.isEmpty()) {
                                json["attachments"] = array
                            }
                        } else {
                            val map = JSONObject()
                            val listTransmissionBean = transmissionValues[value]
                            listTransmissionBean?.let {
                                // A single-attachment field sends only its first bean, as an
                                // object instead of an array.
                                val bean = it[0]
                                bean?.let {

                                    map["name"] = it.name
                                    map["filekey"] = it.fileKey

                                    if (!it.thumbKey.isNullOrEmpty()) {
                                        map["thumbkey"] = it.thumbKey
                                    }

                                    map["size"] = it.fileSize
                                    json["attachments"] = map
                                }
                            }
                        }
                    }
                }
            }

            // if we need to choose a manager  but no system default select so we should alert the user to complaint
            var needToChooseManager = false

            Log.i("IWorkflowPresenterImpl", "check 否 is equal xiwei data:${"否" == json["xiwei"]}")

            val mapResult61Suo: Observable<String>

            // When "xiwei" equals "否" and no INSTITUTE_DIRECTOR was selected, an extra approver is
            // looked up. needToChooseManager then makes an empty lookup result fail the
            // submission.
            if ("否" == json["xiwei"] && !isSelectedSuoZhang) {

                // Only multiple user fields are written as a JSONArray. When none was filled in,
                // no query is made and the result is "".
                val array = json["approvers"] as? JSONArray

                // Queries the approval list with the last name in approvers and takes the first
                // result's name. For example, approvers ["a","b"] queries "b", and an empty list
                // gives "".
                mapResult61Suo = if (array == null || array.isEmpty()) Observable.just("") else UserManager.getInstance().queryApprovalList(array[array.size - 1] as String).map { list -> if (list.size > 0) list[0].getName() else "" }

                needToChooseManager = true
            } else {
                mapResult61Suo = Observable.just("")
            }

            // The signature areas are sent as the raw JSON text, and are null if none were picked.
            if (mWorkflow.isDocApprovalAndSignature()) {
                json["signatorys"] = pickedAreaJson
            }

            // The progress dialog is dismissed in both the success callback and the error
            // callback.
            mView.getIBaseActivity().showPGDialog(R.string.please_wait)

            mapResult61Suo.flatMap(Function<String, ObservableSource<WorkflowCreateResult>> { username ->

                if (username.isNotEmpty()) {
                    // This is the same JSONArray object already held in json, so appending here
                    // changes what is serialised below.
                    val approvers = json["approvers"] as JSONArray?
                    approvers!!.add(username)
                } else {
                    if (needToChooseManager) {
                        // Throwing here routes to the error callback, which shows submit_failed.
                        throw AKStrException("需要添加所长")
                    }
                }

                // Serialised only after the possible append, so that the added approver is
                // included.
                WorkflowManager.getInstance().createWorkflow(mWorkflow.getId()!!, json.toJSONString(), approvalType)
            })
                    .map { result ->
                        if (result.getReturnCode() == 0) {
                            // On success, each attachment field's beans are recorded against the
                            // new workflowId.
                            for ((key, value) in transmissionValues) {
                                MessageManager.addVoteOrReviewAttachPathList(result.workflowId, value)
                            }
                        } else {
                            Log.w("", ("return code is not null:" + result.getReturnCode()) + ",des:" + result.description)
                        }
                        result
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        mView.getIBaseActivity().dismissPGDialog()
                        // On success it shows a toast, opens the details screen when an id came
                        // back, and then closes this screen. Otherwise it shows the server's
                        // description.
                        if (result.getReturnCode() == 0) {
                            mView.getIBaseActivity().showToast(R.string.submit_success)

                            if (!TextUtils.isEmpty(result.workflowId)) {
                                mView.toDetailsActivity(result.workflowId)
                            }

                            mView.reallyWantToFinish()
                        } else {
                            mView.getIBaseActivity().showToast(result.description)
                        }
                    }, { e ->
                        mView.getIBaseActivity().showToast(R.string.submit_failed)
                        // The error path shows the toast, dismisses the dialog, and then logs the
                        // exception.
                        mView.getIBaseActivity().dismissPGDialog()
                        GardeRexUtils.logException(e)
                    })
        }
    }


    /**
     * On Android Q and later, it copies the content into the app's external files directory and
     * returns that copy's path. When there is no copy, or on older versions, it uses
     * FileUtil.getPath.
     */
    override fun transferUriToPath(uri: Uri): Flowable<String> {
        return Flowable.just(uri).map {
            var file: File? = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                try {

                    val documentFile = DocumentFile.fromSingleUri(mView.getIBaseActivity().getContext(), uri)
                    // On Android Q and later, content URIs are copied into the app's external
                    // files directory. The name is prefixed with DateUtils.getRightTime(), so
                    // repeated picks of the same file do not collide.
                    val path = mView.getIBaseActivity().getContext().getExternalFilesDir(null)!!.absolutePath + "/" + DateUtils.getRightTime() + "_" + documentFile!!.name

                    file = File(path)

                    Log.i(TAG, documentFile.name + "***" + documentFile.type + "send file from local:***" + file.absolutePath)
                    val `in` = mView.getIBaseActivity().getContext().contentResolver.openInputStream(uri)

                    FileUtil.copyFile(`in`!!, file.absolutePath)
                } catch (e: Exception) {
                    // Copy errors are only printed. The exists() check below then decides whether
                    // the fallback path is used.
                    e.printStackTrace()
                }

                Log.i(TAG, file?.exists().toString() + "send file from local: " + uri.toString())
            }

            // fall back to resolving the path directly when no local copy exists
            if (file != null && file.exists()) file.absolutePath else FileUtil.getPath(ContextBroadcaster.get(), uri)
        }
    }

    /**
     * Each call replaces the previous presenter; the value is read only through
     * currentUploadPresenter.
     */
    override fun updateCurrentUploadPresenter(up: UploadPresenter) {
        uploadPresenter = up
    }

    companion object {

        /**
         * Log tag used by transferUriToPath; the other methods pass the same text as a literal.
         */
        const val TAG = "IWorkflowPresenterImpl"

    }
}
