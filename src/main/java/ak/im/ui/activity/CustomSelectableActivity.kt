/*
 * Shows a single- or multi-select list whose contents, title and rules come from
 * SelectablePresenterImpl. The presenter talks back through the SelectableActivityView methods. It
 * calls initRadioRV and setTitleText, and it reads the choice through getSingleResult and
 * getMultiResult, which come from the adapter. The selection is saved on every onPause. Leaving by
 * back press is allowed only when the presenter agrees. Swipe-back is switched on only while a
 * multi-selection is not empty.
 */
package ak.im.ui.activity

import app.im.R
import app.im.modules.dlp.DLPManger
import app.im.modules.dlp.DLPModeEnum
import app.im.modules.dlp.DlpSelectAdapter
import app.im.modules.dlp.SelectableActivityView
import app.im.modules.dlp.SelectablePresenter
import app.im.modules.dlp.SelectablePresenterImpl
import ak.im.ui.adapter.BaseSelectableAdapterAbs
import im.ui.view.CustomTextView
import im.ui.view.RecyclerViewItemDecoration
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.ToastUtil

class CustomSelectableActivity : SwipeBackActivity(), SelectableActivityView {

    companion object {

        @JvmStatic
        val RADIO_PAGE_TYPE = "radio_page_type"

        /**
         * Puts the page type into the intent, where getSelectablePageType reads it for the
         * presenter.
         */
        @JvmStatic
        fun start(activity: Activity, radioPageType: String) {
            val intent = Intent(activity, CustomSelectableActivity::class.java)
            intent.putExtra(RADIO_PAGE_TYPE, radioPageType)
            activity.startActivity(intent)
        }
    }

    /**
     * Built lazily on first use, after the activity exists, and given this activity as its view.
     */
    private val presenter : Lazy<SelectablePresenterImpl> = lazy { SelectablePresenterImpl(this) }
    private fun getPresenter(): SelectablePresenter = presenter.value

    /**
     * Set when the activity is constructed from the current DLP mode, then replaced in init with
     * the presenter's answer.
     */
    private var showMode = DLPManger.getInstance().mCurrentMode == DLPModeEnum.VIEW_MODE
    /**
     * The adapter takes showMode when first accessed, so it sees whichever value showMode holds at
     * that moment.
     */
    private val radioAdapter : Lazy<DlpSelectAdapter> = lazy { DlpSelectAdapter(this, showMode) }
    private fun getRadioAdapter() = radioAdapter.value

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun init() {
        initView()
        // Reassigned before prepareData, so an adapter first created after this line gets the
        // presenter's value.
        showMode = getPresenter().isShowMode()
        getPresenter().prepareData()

    }

    private fun initView() {
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener { onBackClick(it) }
    }

    override fun getContext(): Context {
        return this
    }

    override fun getBaseActivity(): IBaseActivity {
        return getIBaseActivity()
    }

    override fun getMultiResult(): MutableList<Int> {
        return getRadioAdapter().getMultiSelectedPosition()
    }

    /**
     * Returns an empty string when the activity was started without the extra.
     */
    override fun getSelectablePageType(): String {
        return intent.getStringExtra(RADIO_PAGE_TYPE) ?: ""
    }

    override fun getSingleResult(): Int {
        return getRadioAdapter().getSingleSelectedPosition()
    }

    override fun initRadioRV(selectMode: BaseSelectableAdapterAbs.SelectMode, itemList: MutableList<String>, selectedList: MutableList<Int>) {
        findViewById<RecyclerView>(R.id.mRVRadio).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRVRadio).addItemDecoration(RecyclerViewItemDecoration(this,RecyclerViewItemDecoration.DividerBuilder.defaultZeroMarginBuilder().build()))
        findViewById<RecyclerView>(R.id.mRVRadio).adapter = getRadioAdapter()

        // The select mode is set before data and preselected positions are added.
        getRadioAdapter().apply {
            setMSelectMode(selectMode)
            addData(itemList)
            setSelected(selectedList)
            // On every multi-select change, swipe-to-close is switched on only while at least one
            // position is selected.
            setOnItemMultiSelectListener(object : BaseSelectableAdapterAbs.OnItemMultiSelectListener{
                override fun onSelected(operation: BaseSelectableAdapterAbs.Operation, position: Int, selected: Boolean) {
                    val selectedPositionList = getMultiResult()
                    setSwipeBackEnable(selectedPositionList.isNotEmpty())
                }
            })
        }
    }


    /**
     * If the presenter refuses, a toast explains the option cannot be empty and the screen stays
     * open.
     */
    override fun onBackPressed() {

        if (getPresenter().canActivityFinish()) super.onBackPressed()
        else ToastUtil.showToast(text = ResourceUtils.getString(context, R.string.hint_this_option_cannot_be_empty))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_radio)
        init()
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including leaving through back, so the presenter stores the latest
        // selection.
        getPresenter().saveSelectedResult()
    }

    override fun setTitleText(titleText: String) {
        findViewById<CustomTextView>(R.id.tv_title_back).text = titleText
    }
}
