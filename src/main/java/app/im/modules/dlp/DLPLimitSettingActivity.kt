/*
 * Shows a two-option screen that chooses between full access and access limited to a picked set of
 * users, with the picked users in a five-column avatar grid. onCreate builds both option rows,
 * wires the grid and the click handlers, and then asks the presenter to load data. The
 * DLPLimitView callbacks redraw the rows in either an editable config mode or a read-only show
 * mode, and refreshSelectedUser adds users to the grid. Picker results go to the presenter, and
 * the grid's current user names go back to it for saving on every pause.
 */
package app.im.modules.dlp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.im.R
import ak.im.module.User
import ak.im.ui.activity.SwipeBackActivity
import im.ui.view.CustomTextView
import ak.im.utils.ResourceUtils
import app.ui.adapter.UserAvatarAdapter
import views.ViewUtils

class DLPLimitSettingActivity : SwipeBackActivity(), DLPLimitView {

    /**
     * Stays Int.MAX_VALUE until init copies the presenter's value, and the lazy adapter takes
     * whatever is here on first access, so nothing may touch the adapter before that assignment.
     */
    private var maxCount = Int.MAX_VALUE

    private val selectedUsers = mutableListOf<User>()

    /**
     * First built when init hands it to the grid, which comes after maxCount is set; selectedUsers
     * is passed in together with that limit.
     */
    private val adapter: UserAvatarAdapter by lazy {
        UserAvatarAdapter(this, selectedUsers, maxCount, true)
    }

    private val presenter: DLPLimitController by lazy {
        DlpLimitPresenter.newInstance(this)
    }

    companion object Launcher {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, DLPLimitSettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dlp_limit_setting)
        init()
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including when the user picker opens over this screen, so the
        // current names are saved each time; after a full-access click the list is empty.
        presenter.saveData(adapter.getCurrentUserNameList())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Picker results are not read here; the presenter receives them unchanged.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun refreshSelectedUser(users: List<User>) {
        adapter.addSomeUsers(users)
        adapter.notifyDataSetChanged()
        // Visibility is rechecked after the add, so a list that was empty makes the grid appear.
        updateRecyclerVisibility()
    }

    private fun init() {
        initView()

        // 完全權限
        findViewById<View>(R.id.mLayoutNoLimit)
            .findViewById<CustomTextView>(R.id.tVTitle).text =
            ResourceUtils.getString(context, R.string.dlp_full_access)
        val ivNoLimit = findViewById<View>(R.id.mLayoutNoLimit)
            .findViewById<ImageView>(R.id.iVRadio)
        ivNoLimit.setRadioChecked(true)

        // 有權限
        findViewById<View>(R.id.mLayoutLimit)
            .findViewById<CustomTextView>(R.id.tVTitle).text =
            ResourceUtils.getString(context, R.string.dlp_access_user)
        val ivLimit = findViewById<View>(R.id.mLayoutLimit)
            .findViewById<ImageView>(R.id.iVRadio)
        ivLimit.setRadioChecked(false)

        // 設定最大數量
        maxCount = presenter.maxCount

        // Listener (自訂權限)
        findViewById<View>(R.id.mLayoutLimit).setOnClickListener {
            // 尚未選擇使用者時開啟使用者選擇
            if (adapter.getCurrentUserNameList().size == 0) {
                presenter.startSelectUser(iBaseActivity, adapter.getCurrentUserNameList())
            }
        }

        // Listener (完全權限)
        findViewById<View>(R.id.mLayoutNoLimit).setOnClickListener {
            // The list is cleared before the redraw, so the grid is empty and hidden, and the next
            // onPause saves no names.
            adapter.clearAllData()
            handleConfigModeFullAccess()
        }

        // Five avatars per row.
        val manager = GridLayoutManager(this, 5)
        findViewById<RecyclerView>(R.id.mRVRadio).layoutManager = manager
        findViewById<RecyclerView>(R.id.mRVRadio).adapter = adapter

        adapter.addClick = View.OnClickListener {
            presenter.startSelectUser(iBaseActivity, adapter.getCurrentUserNameList())
        }

        adapter.deleteClick = View.OnClickListener { v ->
            val user = v.tag as User
            // The tapped view's tag must hold its User; any other tag makes this cast throw.
            adapter.deleteItemByPosition(user)
        }

        // 讀取資料
        presenter.prepareData()
    }

    /**
     * 初始化視圖
     */
    private fun initView() {
        findViewById<CustomTextView>(R.id.tv_title_back).text =
            ResourceUtils.getString(context, R.string.security_people)
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener { onBackPressed() }
    }

    private fun updateRecyclerVisibility() {
        // The size of the name list decides whether the grid is shown, so deleting the last user
        // through the delete cell does not hide it until this runs again.
        if (adapter.getCurrentUserNameList().size > 0)
            ViewUtils.visible(findViewById<RecyclerView>(R.id.mRVRadio))
        else
            ViewUtils.gone(findViewById<RecyclerView>(R.id.mRVRadio))
    }

    /**
     * Both drawables are loaded on every call, and the flag picks one: true gives
     * ic_user_selected, false gives ic_user_unselect.
     */
    private fun ImageView.setRadioChecked(checked: Boolean) {
        val selectedImage = ContextCompat.getDrawable(this@DLPLimitSettingActivity, R.drawable.ic_user_selected)
        val unSelectedImage = ContextCompat.getDrawable(this@DLPLimitSettingActivity, R.drawable.ic_user_unselect)
        this.setImageDrawable(if (checked) selectedImage else unSelectedImage)
    }

    /**
     * 完全權限模式
     */
    override fun handleConfigModeFullAccess() {
        val ivNoLimit = findViewById<View>(R.id.mLayoutNoLimit)
            .findViewById<ImageView>(R.id.iVRadio)
        ivNoLimit.setRadioChecked(true)

        val ivLimit = findViewById<View>(R.id.mLayoutLimit)
            .findViewById<ImageView>(R.id.iVRadio)
        ivLimit.setRadioChecked(false)

        // The grid is hidden without clearing the adapter; only the click handler above also
        // clears it.
        ViewUtils.gone(findViewById<RecyclerView>(R.id.mRVRadio))
    }

    /**
     * 有權限模式
     */
    override fun handleConfigModeLimitUser() {
        val ivNoLimit = findViewById<View>(R.id.mLayoutNoLimit)
            .findViewById<ImageView>(R.id.iVRadio)
        ivNoLimit.setRadioChecked(false)

        val ivLimit = findViewById<View>(R.id.mLayoutLimit)
            .findViewById<ImageView>(R.id.iVRadio)
        ivLimit.setRadioChecked(true)

        // These flags are set before notifyDataSetChanged, so cells rebind with editing turned on
        // and forbiddenFirstBeDeleted applied.
        adapter.isEditingMode = true
        adapter.forbiddenFirstBeDeleted = true
        adapter.notifyDataSetChanged()

        updateRecyclerVisibility()
    }

    // BEGIN : 唯讀模式 //
    /**
     * 設定完全權限顯示模式
     */
    override fun handleShowModeFullAccess() {
        val ivNoLimit = findViewById<View>(R.id.mLayoutNoLimit)
            .findViewById<ImageView>(R.id.iVRadio)
        ivNoLimit.setRadioChecked(true)

        // In read-only mode the other option's card is hidden instead of unchecked, and removing
        // the click listener stops the row from changing the selection.
        ViewUtils.gone(findViewById<CardView>(R.id.mCardViewLimit))

        findViewById<View>(R.id.mLayoutNoLimit).setOnClickListener(null)
    }

    /**
     * 設定有權限顯示模式
     */
    override fun handleShowModeLimitUser() {
        ViewUtils.gone(findViewById<CardView>(R.id.mCardViewNoLimit))

        val ivLimit = findViewById<View>(R.id.mLayoutLimit)
            .findViewById<ImageView>(R.id.iVRadio)
        ivLimit.setRadioChecked(true)

        findViewById<View>(R.id.mLayoutLimit).setOnClickListener(null)
        // No notifyDataSetChanged follows, so cells already bound keep their look until the
        // adapter next rebinds them.
        adapter.isEditingMode = false
    }
}
