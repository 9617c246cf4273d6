/*
 * Shows the contents of a folder unpacked from a chat message's archive attachment, or of a
 * subfolder or nested archive inside it, and lets the user open entries or select them to delete
 * or forward. init reads the intent extras to decide which folder to show, its title and its
 * breadcrumb, then calls loadFolder. loadFolder unzips if needed and lists the entries on an IO
 * thread, then builds the list adapter on the main thread. When the error text asks for a
 * password, the password screen opens, and its ZipPasswordEnteredEvent runs loadFolder again with
 * that password. Other bus events close the screen or drive the unzip progress bar.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.module.ChatMessage
import ak.im.module.FolderPreviewItem
import ak.im.sdk.manager.MessageManager
import im.ui.view.FolderPreviewAdapter
import im.ui.view.RecyclerViewItemDecoration
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.FileCloseEvent
import app.event.MessagesDeletedEvent
import app.event.ZipPasswordEnteredEvent
import app.event.ZipProgressEvent
import views.ViewUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_folder_preview.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import views.gone
import views.visible

class FolderPreviewActivity : SlideBaseActivity() {
    companion object {
    }

    private var titleBackView: TextView? = null
    private var rightView: TextView? = null
    private var deleteButton: TextView? = null
    private var transmitButton: TextView? = null
    private var headLayout: View? = null
    private var fileOpLayout: View? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Fetched from the temporary message store by the "message.im.key" extra. loadFolder passes it
     * through the whole pipeline and uses m!! when it builds the adapter, so a null message with a
     * non-empty listing throws there.
     */
    private var message: ChatMessage? = null
    private var adapter: FolderPreviewAdapter? = null
    /**
     * Either the directory to list or, when it ends in ".zip", the target of a nested archive to
     * unpack first. loadFolder replaces it with the unzip directory after a successful unzip.
     */
    var folderPath: String? = null
    /**
     * The archive file to unpack. It comes from the "attachment.file.path.key" extra and falls
     * back to the message attachment's srcUri.
     */
    var originFilePath: String? = null
    var isOnlyRead = false
    /**
     * True when no "folder_key" extra was given. In that case the top-level unzip folder of the
     * message is listed, and the title comes from the attachment name.
     */
    var isDefaultPath = false
    /**
     * Set only just before the password screen starts. ZipPasswordEnteredEvent is ignored while it
     * is false, so a password entered for another screen never reloads this one.
     */
    private var waitingForPassword = false

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // Android requires requestWindowFeature before setContentView, so this order must
            // stay.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_folder_preview)
            init()
            // Registers after init, so bus handlers find the views and fields already set. If init
            // throws, the catch skips registration.
            EventBusUtils.register(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    private fun init() {
        // Stays hidden until a matching ZipProgressEvent reports a non-negative percent.
        zip_layout.gone()
        titleBackView = findViewById<TextView>(R.id.tv_title_back)
        rightView = findViewById<TextView>(R.id.tv_right)
        deleteButton = findViewById<TextView>(R.id.tv_1)
        // Delete flow: confirm, delete the selected files on an IO thread, then drop them from the
        // adapter and leave select mode on the main thread. On error only the progress dialog
        // closes, and the list and the selection stay as they were.
        deleteButton?.setOnClickListener {
            getIBaseActivity().showAlertDialog(
                ResourceUtils.getString(context, R.string.reset_operation_hint),
                ResourceUtils.getString(context, R.string.whether_or_not_delete_selected_file),
                View.OnClickListener {
                    getIBaseActivity().dismissAlertDialog()
                    adapter?.let { a ->
                        val selected = a.selectedItems()
                        getIBaseActivity().showPGDialog(R.string.please_wait)
                        Flowable.just(selected)
                            .map { items ->
                                items.forEach { item ->
                                    FileUtil.deleteFile(item.filePath)
                                }
                                // Returns the same list, so the main thread removes exactly the
                                // items whose deletion was attempted. The result of deleteFile is
                                // not checked.
                                items
                            }.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                a.removeSelectedItems(it)
                                hideChooseMode()
                                getIBaseActivity().dismissPGDialog()
                            }, {
                                getIBaseActivity().dismissPGDialog()
                            })
                    }
                })
        }
        transmitButton = findViewById<TextView>(R.id.tv_2)
        // Forward flow: build one file message per selected item off the main thread, store them
        // as the pending forward list, then open the recent chat list to pick a target.
        transmitButton?.setOnClickListener {
            adapter?.let { a ->
                val selected = a.selectedItems()
                getIBaseActivity().showPGDialog(R.string.please_wait)
                Flowable.just(selected)
                    .map { items ->
                        val builders: ArrayList<ChatMessage> = arrayListOf()
                        items.forEach { item ->
                            val builder = MessageManager.generateDefaultFileMessageBuilder(
                                item.filePath,
                                ImageUtil.isImage(item.filePath)
                            )
                            // The item's folder flag is copied onto the builder before the message
                            // is generated from it.
                            builder.isDirectory = item.isFolder
                            val message = MessageManager.generateOneFileMessage(builder)
                            message.isNeedCheckWhetherMsgExist = false
                            builders.add(message)
                        }
                        builders
                    }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // The old pending list is cleared first, so only this selection is
                        // forwarded.
                        MessageManager.getInstance().clearWaitingTransmitList()
                        MessageManager.getInstance().waitingForTransmit = it
                        GardeRexUtils.toRecentChatListForTransmit(getIBaseActivity())
                        hideChooseMode()
                        getIBaseActivity().dismissPGDialog()
                    }, {
                        it.printStackTrace()
                        getIBaseActivity().dismissPGDialog()
                    })
            }
        }
        fileOpLayout = findViewById<View>(R.id.ll_file_op)
        // Read-only mode hides the select button, so delete and forward can never be reached. The
        // flag is also passed on to every child preview.
        isOnlyRead = intent.getBooleanExtra("only_read", false)
        rightView?.apply {
            text = ResourceUtils.getString(context, R.string.file_select)
            setOnClickListener {
                adapter?.let {
                    if (it.isSelectMode) {
                        hideChooseMode()
                    } else {
                        showChooseMode()
                    }
                }
            }
        }
        if (isOnlyRead) {
            ViewUtils.gone(rightView)
        } else {
            ViewUtils.visible(rightView)
        }
        headLayout = findViewById<View>(R.id.main_head)
        titleBackView!!.setOnClickListener { finish() }
        recyclerView = findViewById<RecyclerView>(R.id.rv)
        val id = intent.getStringExtra("message.im.key")
        // In the default-path branch below, tmpMsg is read without a null check, so that branch
        // needs a stored message for this id.
        val tmpMsg = MessageManager.getTmpMsg(id)
        message = tmpMsg
        folderPath = intent.getStringExtra("folder_key")
        originFilePath = intent.getStringExtra("attachment.file.path.key")
        if (originFilePath.isNullOrEmpty()) {
            originFilePath = message?.attachment?.srcUri
        }
        isDefaultPath = folderPath.isNullOrEmpty()
        if (isDefaultPath) {
            folderPath = GardeRexUtils.getUnzipFolderPath(tmpMsg)
            // Strips the last extension, e.g. "docs.zip" becomes "docs". The index > 0 check keeps
            // a name such as ".hidden" whole.
            titleBackView?.text = FileUtil.getFileName(tmpMsg.attachment?.srcUri).let {
                val index = it.lastIndexOf(".")
                if (index > 0) {
                    it.substring(0, index)
                } else {
                    it
                }
            }
        } else {
            // The title is the file name of the given folder path.
            titleBackView?.text = FileUtil.getFileName(folderPath)
        }
        // The breadcrumb is the parent's path, then " > ", then this title, e.g. "docs > sub". At
        // the top level it is just the title.
        var filePath =
            if (intent.getStringExtra("folder_file_path").isNullOrEmpty()) ""
            else (intent.getStringExtra("folder_file_path") + " > ")
        filePath += titleBackView?.text
        // Drop the leading "vft..._" prefix from the displayed path
        if (filePath.startsWith("vft") && filePath.contains('_')) {
            // Cuts at the first underscore anywhere in the string, e.g. "vft1_docs > a_b" becomes
            // "docs > a_b".
            filePath = filePath.substring(filePath.indexOf('_') + 1)
        }
        Log.i("FolderPreviewActivity", "press file path is $filePath")
        file_path_title.let {
            it.setText(filePath)
            // Puts the cursor at the end, so the deepest part of a long path is what shows.
            it.setSelection(filePath.length)
        }
        // The first attempt uses the default empty password.
        loadFolder()
    }

    /**
     * Select mode shows the delete and forward bar and turns the right button into "cancel".
     * hideChooseMode undoes this and is also called after a delete or a forward finishes.
     */
    private fun showChooseMode() {
        adapter?.enterChooseMode()
        ViewUtils.visible(fileOpLayout)
        rightView?.text = ResourceUtils.getString(context, R.string.file_cancel)
    }

    private fun hideChooseMode() {
        rightView?.text = ResourceUtils.getString(context, R.string.file_select)
        adapter?.exitChooseMode()
        ViewUtils.gone(fileOpLayout)
    }

    /**
     * Runs again with a password when a ZipPasswordEnteredEvent event arrives; the default empty pwd is
     * used for the first attempt.
     */
    private fun loadFolder(pwd: String = "") {
        val m = message
        getIBaseActivity().showPGDialog(R.string.please_wait)
        // Written in the first background map and read in the second. Both run in order on the
        // same IO subscription. -1 means no password-aware unzip ran, and 0 from
        // unzipFolderArchive means the unzip succeeded and the listing should switch to the unzip
        // directory.
        var result = -1
        Flowable.just(m)
            .map { mes ->
                Log.i(
                    "FolderPreviewActivity",
                    "check folder path $folderPath, result ${FileUtil.checkPathValid(
                        folderPath
                    )}, is default $isDefaultPath, file path $originFilePath, result ${FileUtil.checkPathValid(
                        originFilePath
                    )}"
                )
                // Nested archive: a child opened for a ".zip" entry gets a folder path ending in
                // the archive name, so originFilePath is unzipped with pwd. For the top level, the
                // message's archive is unzipped without a password only when the default folder is
                // not yet valid.
                if (folderPath!!.endsWith(".zip")) {
                    result = GardeRexUtils.unzipFolderArchive(m, originFilePath, pwd)
                } else if (!FileUtil.checkPathValid(folderPath) && isDefaultPath) {
                    GardeRexUtils.unzipFolderArchive(m)
                }
                mes
            }
            .map { mes ->
                if (isDefaultPath) {
                    // The default path lists straight from the message. Other paths list
                    // folderPath, which may just have been swapped for the unzip directory.
                    GardeRexUtils.listFolderItem(mes)
                } else {
                    if (result == 0) {
                        folderPath = GardeRexUtils.getUnzipFolderPath(m, originFilePath)
                    }
                    GardeRexUtils.listFolderItem(folderPath, mes)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                getIBaseActivity().dismissPGDialog()
                // With no entries, the empty view shows and no adapter is made, so the select
                // button does nothing.
                if (list.size == 0) {
                    ViewUtils.visible(findViewById<View>(R.id.ll_empty))
                    recyclerView?.gone()
                } else {
                    ViewUtils.gone(findViewById<View>(R.id.ll_empty))
                    recyclerView?.apply {
                        // Each successful load makes a new layout manager and adapter. A reload
                        // after a password entry replaces the old ones.
                        layoutManager = LinearLayoutManager(this@FolderPreviewActivity)
                        val folderAdapter = FolderPreviewAdapter(this@FolderPreviewActivity, list, m!!)
                        this@FolderPreviewActivity.adapter = folderAdapter
                        adapter = folderAdapter
                        this@FolderPreviewActivity.adapter?.setMClickListener { view ->
                            (view.tag as? FolderPreviewItem)?.also { item ->
                                this@FolderPreviewActivity.adapter?.apply {
                                    // In select mode a tap toggles the item and enables the
                                    // buttons only while at least one item is selected, e.g.
                                    // deselecting the last item disables both.
                                    if (isSelectMode) {
                                        item.isSelect = !item.isSelect
                                        this.notifyItemChanged(item)
                                        deleteButton?.isEnabled = selectedCount > 0
                                        transmitButton?.isEnabled = selectedCount > 0
                                    } else {
                                        // The current breadcrumb goes to the child preview, so the
                                        // child's title extends it.
                                        val filePath =
                                            if (file_path_title.text.isNullOrEmpty()) ""
                                            else file_path_title.text.toString()
                                        if (item.isFolder) {
                                            // A subfolder opens another preview for the same
                                            // message, with the item path and the current
                                            // breadcrumb and read-only flag.
                                            GardeRexUtils.startFolderPreviewActivity(
                                                getIBaseActivity(),
                                                m!!.uniqueId,
                                                item.filePath, "", filePath, isOnlyRead
                                            )
                                        } else {
                                            if (item.filePath.endsWith(".zip")) {
                                                // Puts the message back in the temporary store, so
                                                // the child can fetch it by id.
                                                MessageManager.addOneMsgIntoTmp(message)
                                                // Target path = message unzip folder + separator +
                                                // archive name, e.g. ".../docs/inner.zip". It ends
                                                // in ".zip", so the child's loadFolder unpacks
                                                // item.filePath there.
                                                val unzipPath = "${
                                                    GardeRexUtils.getUnzipFolderPath(
                                                        message
                                                    )
                                                }${File.separator}${File(item.filePath).name}"
                                                GardeRexUtils.startFolderPreviewActivity(
                                                    getIBaseActivity(),
                                                    message?.uniqueId,
                                                    unzipPath,
                                                    item.filePath, filePath, isOnlyRead
                                                )
                                            } else {
                                                // Any other file opens through the shared file
                                                // opener.
                                                GardeRexUtils.openFileUnfied(this@FolderPreviewActivity,
                                                    item.filePath,message)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        val builder = RecyclerViewItemDecoration.DividerBuilder.newBuilder()
                        builder.setColor(R.color.recycler_view_divider_color)
                        builder.setHeight(1)
                        builder.setMarginLeft(
                            resources.getDimensionPixelSize(
                                R.dimen.folder_preview_item_divider_ml
                            )
                        )
                        builder.setMarginRight(
                            resources.getDimensionPixelSize(
                                R.dimen.folder_preview_item_divider_mr
                            )
                        )
                        // Adds the divider only once, so reloads after a password entry do not
                        // stack dividers.
                        if (itemDecorationCount == 0) {
                            addItemDecoration(RecyclerViewItemDecoration(this@FolderPreviewActivity, builder.build()))
                        }
                    }
                }
            }, {
                // Only errors whose text has "Wrong Password" or "need password" open the password
                // screen. Its answer comes back as a ZipPasswordEnteredEvent event. Other errors only close
                // the progress dialog.
                it.message?.apply {
                    if (isNotEmpty()) {
                        Log.i("FolderPreviewActivity", "error message is $this")
                        // An empty title passes an empty file name to the password screen.
                        val fileName = (titleBackView?.text.isNullOrEmpty()).let {
                            if (it) {
                                ""
                            } else {
                                titleBackView?.text.toString()
                            }
                        }
                        val intent = Intent(this@FolderPreviewActivity, InputFilePassWordActivity::class.java)
                        intent.putExtra("isZip", true)
                        // "Wrong Password" also sets the "wrong" extra. Any other non-empty
                        // message is only logged.
                        if (contains("Wrong Password")) {
                            intent.putExtra("wrong", true)
                            intent.putExtra("fileName", fileName)
                            // Set before startActivity, so the password screen's reply event
                            // passes the gate in onEventMainThread.
                            waitingForPassword = true
                            startActivity(intent)
                        } else if(contains("need password")) {
                            intent.putExtra("fileName", fileName)
                            waitingForPassword = true
                            startActivity(intent)
                        }
                    }
                }
                // Runs for every error, including the ones that open the password screen.
                getIBaseActivity().dismissPGDialog()
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessagesDeletedEvent) {
        // Closes this preview when its own message is among the deleted ids. With no message
        // nothing happens. A bad JSON entry is printed and the loop goes on to the next one.
        message?.also {
            val arr = event.uniqueIds
            if (arr == null) {
                Log.w("FolderPreviewActivity", "array is empty")
                return
            } else {
                for (index in 0 until (arr.length())) {
                    try {
                        if (it.uniqueId == arr.getString(index)) {
                            finish()
                            break
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FileCloseEvent) {
        // Closes every open preview regardless of the event's content, including child previews
        // stacked above.
        this.finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ZipPasswordEnteredEvent) {
        if (!waitingForPassword) return
        // Cleared before reloading, so a second event cannot start another load until the next
        // password request.
        waitingForPassword = false
        loadFolder(event.pwd)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ZipProgressEvent) {
        // Only progress for the archive whose name equals this title is shown. Events for other
        // archives are ignored.
        if (event.name == titleBackView?.text) {
            // The progress bar replaces the spinner while unzipping.
            getIBaseActivity().dismissPGDialog()
            val percent = event.progress
            Log.i("FolderPreviewActivity", "unZip precent is $percent")
            // A negative percent means the unzip failed, and 100 or more means it finished. Both
            // hide the bar. The name and size are filled in only once, from the first event.
            if (percent >= 0) {
                if (zip_layout.visibility != View.VISIBLE) {
                    zip_layout.visible()
                }
                if (file_name.text.isNullOrEmpty()) {
                    file_name.text = titleBackView?.text
                    file_size.text = event.size
                }
                progress.progress = percent
                if (percent >= 100) {
                    zip_layout.gone()
                    Log.i("FolderPreviewActivity", "unZip finished")
                }
            } else {
                zip_layout.gone()
                Log.i("FolderPreviewActivity", "unZip failed")
            }
        }
    }
}
