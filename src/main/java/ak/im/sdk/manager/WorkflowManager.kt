/*
 * Keeps the workflow definitions used to start approvals, and sends approval operations to the
 * server. Definitions live in an ordered in-memory map. The map is filled first from a JSON copy
 * cached in AppConfigManager, then refreshed from the server using the cached MD5, so an unchanged
 * list needs no reload; a changed list replaces both the map and the cache. initWorkflowData
 * guards loading with the loadSuccess and initializing flags, and a finished load posts
 * WorkflowChangedEvent. The other methods create workflows, send step operations behind a progress
 * dialog, and build workspace entries from fixed local apps or from the loaded map.
 */
package ak.im.sdk.manager

import android.annotation.SuppressLint
import android.content.Context
import app.im.R
import ak.im.module.AKExternalApp
import ak.im.module.AKWorkspaceApplicationCategory
import ak.im.module.BaseField
import ak.im.module.BaseWorkflow
import ak.im.module.WorkflowCreateResult
import ak.im.module.WorkflowData
import ak.im.ui.activity.IBaseActivity
import ak.im.uitls.GsonUtil
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import api.ApiClient
import api.ApiResponse
import app.event.ApprovalDoneEvent
import events.WorkflowChangedEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * There is only one shared instance, created through SingletonHolder; the constructor is private.
 */
class WorkflowManager private constructor() {

    companion object {
        /**
         * Lazily takes SingletonHolder.INSTANCE. The JVM getter is renamed so that it does not
         * clash with getInstance() for Java callers.
         */
        @get:JvmName("instanceValue")
        val instance: WorkflowManager by lazy { SingletonHolder.INSTANCE }

        /** The one workflow manager (the same as [instance]). */
        fun getInstance(): WorkflowManager = instance

        private fun printLoadError(e: Throwable) {
            e.printStackTrace()
        }

        /**
         * Runs on every successful response, whether or not the list changed and whatever the
         * returnCode. Listeners should therefore reread state through the getters.
         */
        private fun onWorkflowDataLoaded(it: WorkflowData) {
            EventBusUtils.sendEvent(WorkflowChangedEvent())
        }

        private fun handleOperateResult(
            iBaseActivity: IBaseActivity,
            id: String,
            finishWhenSuccess: Boolean,
            it: ApiResponse
        ) {
            // The progress dialog opened in doOperateForApproval is closed first, on both
            // outcomes.
            iBaseActivity.dismissPGDialog()
            // returnCode 0 means success: ApprovalDoneEvent carries the workflow id. Any other
            // code shows the server description as a toast and keeps the screen open.
            if (it.returnCode == 0) {
                EventBusUtils.sendEvent(ApprovalDoneEvent(id))
                if (finishWhenSuccess) {
                    iBaseActivity.activity.finish()
                }
            } else {
                iBaseActivity.showToast(it.description)
            }
        }

        private fun handleOperateError(iBaseActivity: IBaseActivity, it: Throwable?) {
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showToast(it?.message)
        }
    }

    /**
     * True until the cached copy has been read once; later loads only go to the server.
     */
    private var firstLoad = true

    private object SingletonHolder {
        val INSTANCE = WorkflowManager()
    }

    /**
     * Workflows keyed by id. The LinkedHashMap keeps the list order, which workflowApps uses for
     * numbering.
     */
    private var workflowMap: LinkedHashMap<String, BaseWorkflow> = LinkedHashMap()

    /**
     * Set only by a load with fromServer false or by a server reply with returnCode 0. While it is
     * false, initWorkflowData may load again.
     */
    var loadSuccess = false

    /**
     * True from the start of initWorkflowData until the load ends, so a second call in between
     * does nothing.
     */
    var initializing = false

    /**
     * MD5 of the loaded list, sent to the server so it can report whether the list changed.
     */
    var localMd5 = ""

    /**
     * init workflow data
     */
    fun initWorkflowData(context: Context) {
        if (loadSuccess || initializing) {
            Log.w("WorkflowManager", "init success,or initializing do not init it $initializing")
            return
        }
        initializing = true
        try {
            // Exceptions thrown before the request land here, for example a cached workflow whose
            // null id hits !!. Clearing initializing lets a later call retry.
            loadWorkflowData(context, true)
        } catch (e: Exception) {
            Log.e("WorkflowManager", "loadWorkflowData exception")
            GardeRexUtils.logException(e)
            initializing = false
        }
    }

    @SuppressLint("CheckResult")
    fun loadWorkflowData(context: Context, fromServer: Boolean) {
        val baseURL = AppConfigManager.getInstance().baseURL
        val needVerifyCertificate = GardeRexUtils.isNeedVerifyCertificate(baseURL)
        if (firstLoad) {
            //firstLoad always loads the locally saved data.
            val tempData = AppConfigManager.getInstance().getSimpleData(arrayListOf("355c8e76849fcbd9"))
            val gson = GsonUtil.akGson()
            // The map is cleared even when the cache is empty, so the list stays empty until the
            // server answers.
            workflowMap.clear()
            if (tempData?.isNotEmpty() == true) {
                val workflowData = gson.fromJson(tempData[0] as String, WorkflowData::class.java)
                localMd5 = workflowData.resultMd5 ?: ""
                val workflowList = workflowData.workflowList
                workflowList?.forEach { workflow ->
                    val id = workflow.id!!
                    workflowMap.put(id, workflow)
                }
            }
            firstLoad = false
        }

        // With fromServer false, only the cache is used and loading counts as successful, even if
        // the cache was empty.
        if (!fromServer) {
            Log.w("WorkflowManager", "just load it from ram")
            initializing = false
            loadSuccess = true
            return
        }

        // Each call builds its own ApiClient from the current base URL.
        val apiClient = ApiClient(baseURL, true, needVerifyCertificate)
        // The response goes through handleNewWorkflowData. Errors are only printed. Either way
        // the load is over, so a later initWorkflowData can try again while loadSuccess is false.
        apiClient.akapi.getNewWorkflowData(localMd5)
            .map(this::handleNewWorkflowData)
            .doFinally { initializing = false }
            .subscribe(
                { onWorkflowDataLoaded(it) },
                { printLoadError(it) })
    }

    private fun handleNewWorkflowData(it: WorkflowData): WorkflowData {
        // Three cases. A changed list with returnCode 0 replaces the map, the MD5 and the cache.
        // An unchanged list with returnCode 0 only marks success. A nonzero code changes nothing,
        // and loadSuccess keeps its value.
        if (!it.isSame && it.returnCode == 0) {
            workflowMap.clear()
            // A null MD5 keeps the old value, so the next request sends the previous MD5 along
            // with the new list.
            if (it.resultMd5 != null) {
                localMd5 = it.resultMd5!!
            }
            AppConfigManager.getInstance()
                .updateSimpleData("355c8e76849fcbd9", it.jsonData)

            val workflowList = it.workflowList
            workflowList?.forEach { workflow ->
                val id = workflow.id!!
                workflowMap.put(id, workflow)
            }
            loadSuccess = true
        } else if (it.returnCode == 0) {
            loadSuccess = true
        }
        return it
    }

    /**
     * Returns the request unsubscribed; the caller subscribes and chooses the threads. Sends the
     * definition id, the form data and the approval type under the server's field names.
     */
    fun createWorkflow(
        workflowId: String,
        data: String,
        approvalType: String
    ): Observable<WorkflowCreateResult> {
        val baseURL = AppConfigManager.getInstance().baseURL
        val needVerifyCertificate = GardeRexUtils.isNeedVerifyCertificate(baseURL)
        val apiClient = ApiClient(baseURL, true, needVerifyCertificate)

        val paramsMap = HashMap<String, String>()
        paramsMap["workflowdefineid"] = workflowId
        paramsMap["data"] = data
        paramsMap["approvetype"] = approvalType
        return apiClient.akapi.createWorkflowData(paramsMap)
    }

    fun getBaseWorkflowById(tid: String): BaseWorkflow? {
        return workflowMap[tid]
    }

    /**
     * Null when the workflow is unknown or has no fields; fields is looked up by field id.
     */
    fun getBaseFieldByWorkflowIdAndFieldId(workflowId: String, fieldId: String): BaseField? {
        return getBaseWorkflowById(workflowId)?.fields?.get(fieldId)
    }

    @SuppressLint("CheckResult")
    fun doOperateForApproval(
        id: String,
        operate: String,
        iBaseActivity: IBaseActivity,
        finishWhenSuccess: Boolean
    ) {
        // Shown before the request; handleOperateResult and handleOperateError both dismiss it.
        iBaseActivity.showPGDialog(R.string.waiting)

        val baseURL = AppConfigManager.getInstance().baseURL
        val needVerifyCertificate = GardeRexUtils.isNeedVerifyCertificate(baseURL)

        val apiClient = ApiClient(baseURL, true, needVerifyCertificate)
        val paramsMap = HashMap<String, String>()
        paramsMap["workflowid"] = id
        paramsMap["operate"] = operate
        // The network call runs on the io scheduler, and results arrive on the main thread because
        // they touch dialogs and the activity.
        apiClient.akapi.operateForStepByStep(paramsMap)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleOperateResult(iBaseActivity, id, finishWhenSuccess, it) },
                { handleOperateError(iBaseActivity, it) }
            )
    }

    /**
     * Builds one category with id 1 holding three local apps: approved by me, launched by me and
     * cc to me. In the order they are added, they get 1, 2 and 3 as their last constructor
     * argument. defaultColumn is set to 3.
     */
    fun approvalManageList(context: Context): ArrayList<AKWorkspaceApplicationCategory> {
        val approvalWorkspace = ArrayList<AKWorkspaceApplicationCategory>()
        val approvalApp =
            AKWorkspaceApplicationCategory(
                """1""".toLong(),
                ResourceUtils.getString(context, R.string.approval_manage),
                0
            )

        val approvedByMeApp = AKExternalApp(
            "ID_APPROVED_BY_ME",
            1,
            ResourceUtils.getString(context, R.string.approved_by_me),
            "",
            "",
            "",
            "",
            1
        )
        approvedByMeApp.isLocalApp = true
        approvedByMeApp.iconRes = R.drawable.ic_approval
        approvalApp.apps.add(approvedByMeApp)

        val launchedByMeApp = AKExternalApp(
            "ID_LAUNCHED_BY_ME",
            1,
            ResourceUtils.getString(context, R.string.launched_by_me),
            "",
            "",
            "",
            "",
            2
        )
        launchedByMeApp.isLocalApp = true
        launchedByMeApp.iconRes = R.drawable.ic_lauched_approval
        approvalApp.apps.add(launchedByMeApp)

        val ccToMeApp = AKExternalApp(
            "ID_CC_TO_ME",
            1,
            ResourceUtils.getString(context, R.string.cc_me),
            "",
            "",
            "",
            "",
            3
        )
        ccToMeApp.isLocalApp = true
        ccToMeApp.iconRes = R.drawable.ic_cc_to_me
        approvalApp.apps.add(ccToMeApp)

        approvalApp.defaultColumn = 3

        approvalWorkspace.add(approvalApp)
        return approvalWorkspace
    }

    /** The workflows to start an approval from, one app each, its workflow id as its workflow type. */
    fun workflowApps(): ArrayList<AKExternalApp> {
        val apps = ArrayList<AKExternalApp>()
        // Values come in map order, so the last argument numbers the apps 1, 2, 3 in list order. A
        // null name becomes an empty string, and a null id throws.
        for (workflow in workflowMap.values) {
            val app = AKExternalApp(workflow.id!!, 1, workflow.name ?: "", "", "", "", workflow.iconUrl, apps.size + 1L)
            app.workflowlType = workflow.id!!
            apps.add(app)
        }
        return apps
    }
}
