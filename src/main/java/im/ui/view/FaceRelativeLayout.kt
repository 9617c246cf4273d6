/*
 * Implements the chat input bar as a RelativeLayout that, once inflated, finds its child views,
 * wires the text box, emoji button and add-more button to itself, and fills a ViewPager with grids
 * of default emoji, akey emoji or custom emoticons, with one indicator dot per page. Taps on those
 * views open and close the face, add-more and voice panels and show or hide the soft keyboard
 * through the Activity handed in with setActivityContext. An optional bot menu, given as a
 * JSONArray, can replace the text box with a row of tappable items and back again, with menuClosed
 * tracking which is shown. refreshInputBar turns permission flags into which controls are shown or
 * disabled and which hint appears. A topic list is fed from an Rx observable until destroy
 * disposes it, and onFinishInflate must have run before the other methods, since most of them
 * dereference the views found there.
 */
package im.ui.view

import app.im.BroadcastActions
import app.im.R
import ak.im.module.AKBot
import ak.im.module.AKTopic
import ak.im.module.ChatEmoji
import ak.im.module.Emoticon
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EmoticonManager
import ak.im.ui.activity.EmoticonManagerActivity
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.GardeRexUtils
import ak.im.utils.DensityUtil
import ak.im.utils.EventBusUtils
import ak.im.utils.ExpressionUtil
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ScreenUtils
import ak.im.utils.StringUtils
import app.event.AddEmoticonEvent
import app.event.ToastEvents
import views.ViewUtils.gone
import views.ViewUtils.invisible
import views.ViewUtils.visible
import rx.RxObserver
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import io.reactivex.Observable
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONArray
import java.util.ArrayList

/**
 * Serves as the item click listener for the default and akey emoji grids and as the click listener
 * for the emoji button, add-more button and text box; the custom emoticon grids get their own
 * listeners instead. The JvmOverloads constructor provides the (Context, AttributeSet) form used
 * when the layout is inflated from XML.
 */
class FaceRelativeLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr),
        AdapterView.OnItemClickListener, View.OnClickListener, IContainerView {

    /**
     * Buttons of the second tool row; handleSecondLineToolIcon rewrites their layout params, and
     * disableInput and enableInput dim and restore most of them.
     */
    private var emojiButton: ImageView? = null //表情图片
    private var imageButton: ImageView? = null//图片
    private var photoButton: ImageView? = null//拍照
    private var videoButton: ImageView? = null//视频
    private var destroyButton: ImageView? = null//阅后即焚
    private var noShotView: ImageView? = null //截屏通知

    /**
     * Exposed as a Java field; sendPlusWatcher shows it while the text box is empty and swaps it
     * for sendBtn once text is typed.
     */
    @JvmField
    var addMoreBtn: ImageView? = null //加号按钮

    private var topicView: RecyclerView? = null

    private var voiceView: View? = null

    private var onlyReadView: ImageView? = null  //只读

    private var sendLayout: View? = null //发送按钮整体

    /**
     * onBotMenuItemClick sends a text menu item by filling the text box and calling performClick
     * on this view, so sending goes through the click listener attached to it.
     */
    @JvmField
    var sendBtn: View? = null //发送按钮

    private var sendPlusLayout: RelativeLayout? = null//加号按钮整体

    private var groupModeHint: TextView? = null //禁言提示框

    private var smallToolBar: View? = null

    private var topicAdapter: TopicAdapter? = null

    /**
     * Handed to the TopicAdapter only when updateTopics first creates it. It must therefore be set
     * through setTopicClickListener before the first updateTopics call, including the calls made
     * by hideMenuViews and hideAddOperation.
     */
    private var topicClickListener: View.OnClickListener? = null

    /**
     * Bot menu definition; showMenu and showBotMenu only log a warning and return while it is null
     * or empty.
     */
    private var menuData: JSONArray? = null

    private var menuView: ImageView? = null

    private var mAudioView: ImageView? = null

    /**
     * Kept so the getters can return them; each setter also attaches its listener to the matching
     * satellite icon.
     */
    private var satelliteSignalListener: View.OnClickListener? = null
    private var satelliteInfoListener: View.OnClickListener? = null
    private var satelliteSendListener: View.OnClickListener? = null
    private var satelliteAutoSendListener: View.OnClickListener? = null

    /**
     * Must be set through setActivityContext before closeInput or openInput can reach the input
     * method service; both only log a warning while it is null. sendEmoticon also uses it for a
     * progress dialog when it is an IBaseActivity.
     */
    @JvmField
    var activity: Activity? = null

    /**
     * Passed as the second argument of EmoticonManager.sendEmoticon; sendEmoticon substitutes an
     * empty string while this is null or empty.
     */
    private var chatWith: String? = null

    private var vp_contains: ViewPager? = null //聊天框表情
    private var menuDivider: View? = null
    // 0: default emoji, 1: akey emoji, 2: custom emoticons
    private var inputMode: Int = 0
    /**
     * Pages for vp_contains, recreated from scratch by buildFacePages and buildEmoticonPages.
     * setupPageIndicators makes one dot per entry, so the pages must be rebuilt before the dots.
     */
    private var pageViews: ArrayList<Any>? = null
    private var iv_image: LinearLayout? = null
    /**
     * Indicator dots, one per page in pageViews, indexed by page number in drawPoint and in the
     * pager's onPageSelected.
     */
    private var imageViews: ArrayList<View>? = null

    /**
     * Lists of pages, each page itself a list of ChatEmoji; the load methods read them from
     * ExpressionUtil, and they are cast to List<List<ChatEmoji>> when the pages are built.
     */
    private var default_emoji_items: List<*>? = null // 聊天框表情
    private var akey_emoji_items: List<*>? = null// 阿克符

    private var ll_facechoose: View? = null //表情
    private var ll_add_operation: View? = null//图片和拍照的整体布局

    private var chat_content: ChatTextInputET? = null

    //表情页的适配器
    private var mFaceGVdapters: MutableList<FaceAdapter>? = null
    /**
     * Page currently shown in vp_contains, set by the page listener and reset to 0 by
     * setupFacePager. onItemClick and the long-click handler use it to pick the adapter in
     * mFaceGVdapters, so it has to match the grid that was tapped.
     */
    private var mPageIndex: Int = 0

    private var emojiImageButton: ImageButton? = null
    private var asimImageButton: ImageButton? = null
    /**
     * Set by buildFacePages. In onItemClick it decides whether an emoji's character is inserted as
     * plain text (0) or as the span built by ExpressionUtil.addFace (1).
     */
    private var faceType = 0	//1: asim表情，0：普通表情

    @JvmField
    var isReady = true

    private var containerView: View? = null

    /**
     * Holds the observer made by the latest addTopicObserver call; destroy disposes only this one.
     */
    private var disposable: RxObserver<ArrayList<AKTopic>>? = null

    /**
     * Found by the same id as ll_add_operation, so it is the same view typed as ChatUtilGridView
     * for the calls in switchToMimoTalkView.
     */
    private var gv_util_grid: ChatUtilGridView? = null

    private var mimoTalkHintView: TextView? = null

    /**
     * A null observable is ignored. The observer passes each emitted list to updateTopics, which
     * touches views, so emissions must arrive on the UI thread; no scheduler is chosen here.
     */
    fun addTopicObserver(observable: Observable<ArrayList<AKTopic>>?) {
        if (observable == null) {
            return
        }
        disposable = object : RxObserver<ArrayList<AKTopic>>() {
            override fun onNext(t: ArrayList<AKTopic>) = onTopicsReceived(t)
        }
        observable.subscribe(disposable!!)
    }

    private fun onTopicsReceived(topics: ArrayList<AKTopic>) {
        updateTopics(topics)
    }

    // text change watchers
    private val topicWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        // Clearing the text box empties the topic list; non-empty text leaves the list as it is.
        override fun afterTextChanged(s: Editable?) {
            if (s.isNullOrEmpty()) {
                updateTopics(ArrayList())
            }
        }
    }

    /**
     * Lays out the second tool row for a chat type given as a string; any other string leaves
     * every layout param unchanged. The casts require each button named in the chosen branch to
     * exist and to have LinearLayout params.
     */
    fun handleSecondLineToolIcon(type: String) {
        val itemWidth = resources.getDimensionPixelSize(R.dimen.chat_bar_circle_icon_width)
        val screenWidth = ScreenUtils.screenWidth()
        when (type) {
            "single", "group", "ak_broadcast" -> {
                // Splits the screen into six equal slots and centres one button in each. With a
                // 1080 px screen and 120 px buttons, each slot is 180 px and the margin is (180 -
                // 120) shr 1 = 30 px on each side.
                val margin = (screenWidth / 6 - itemWidth) shr 1

                (imageButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = margin
                    rightMargin = margin
                }
                (photoButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = margin
                    rightMargin = margin
                }
                (onlyReadView?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = margin
                    rightMargin = margin
                }
                (destroyButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = margin
                    rightMargin = margin
                }
                (noShotView?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = margin
                    rightMargin = margin
                }
                (videoButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = margin
                    rightMargin = margin
                }
            }
            "bot", "ak_cloud", "ak_assistant" -> {
                // Four buttons between 45 dp outer margins with three equal gaps. With a 1080 px
                // screen, 120 px buttons and 90 dp converting to 270 px, space is (1080 - 480 -
                // 270) / 3 = 110 px; photo takes a space on both sides and onlyRead on its right,
                // so each gap gets exactly one.
                val space = (screenWidth - itemWidth * 4 - DensityUtil.dip2px(90f)) / 3

                (imageButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = DensityUtil.dip2px(45f)
                    rightMargin = 0
                }
                (photoButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = space
                    rightMargin = space
                }
                (onlyReadView?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = 0
                    rightMargin = space
                }
                (videoButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    rightMargin = DensityUtil.dip2px(45f)
                    leftMargin = 0
                }
            }
            "channel" -> {
                (imageButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    // The two buttons get 23 dp on their facing sides, 46 dp apart in all, and the
                    // read-only button is removed; the remaining buttons keep their params.
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    rightMargin = DensityUtil.dip2px(23f)
                }
                (photoButton?.layoutParams as LinearLayout.LayoutParams).apply {
                    weight = 0f
                    width = itemWidth
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftMargin = DensityUtil.dip2px(23f)
                }
                gone(onlyReadView)
            }
        }
    }

    /**
     * After this, emptying the text box no longer clears the topic list.
     */
    fun removeTopicWatcher() {
        chat_content!!.removeTextChangedListener(topicWatcher)
    }

    /**
     * Fixed value returned by getTime; nothing else in this class reads it.
     */
    private val time = 100L

    /**
     * Brings back the send area and small toolbar that hideMenuViews hides.
     */
    private fun showSendLayout() {
        visible(sendLayout)
        visible(smallToolBar)
    }

    // shows the add-more button while the input is empty, the send button otherwise
    private val sendPlusWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (s.isNullOrEmpty()) {
                gone(sendBtn)
                visible(addMoreBtn)
            } else {
                visible(sendBtn)
                gone(addMoreBtn)
            }
        }
    }

    // shows the send button only while the input has text
    private val secondaryWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (s.isNullOrEmpty()) {
                gone(sendBtn)
            } else {
                visible(sendBtn)
            }
        }
    }

    /**
     * Swaps watchers so that emptying the text no longer brings back addMoreBtn, while sendBtn
     * still follows whether the text box has text.
     */
    fun removeSendPlusWatcher() {
        chat_content!!.removeTextChangedListener(sendPlusWatcher)
        chat_content?.addTextChangedListener(secondaryWatcher)
    }

    /**
     * Up to three topics wrap their content; four or more get the fixed topic_layout_h height, and
     * the list scrolls inside it.
     */
    private fun updateTopics(topics: ArrayList<AKTopic>) {
        val topicLayoutParams = topicView!!.layoutParams
        if (topics.size <= 3) {
            topicLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            topicLayoutParams.height = topicView!!.resources.getDimensionPixelOffset(R.dimen.topic_layout_h)
        }
        topicView?.layoutParams = topicLayoutParams

        val context = topicView!!.context
        // The adapter, layout manager and divider decoration are created on the first call only;
        // later calls pass the new list to refreshTopics, so decorations do not pile up.
        if (topicAdapter == null) {
            topicAdapter = TopicAdapter(context, topics)
            topicView?.adapter = topicAdapter
            topicAdapter?.setClickListener(topicClickListener)
            val layoutManager = LinearLayoutManager(context)
            topicView?.layoutManager = layoutManager
            val builder = RecyclerViewItemDecoration.DividerBuilder.newBuilder()
            builder.setColor(R.color.white_bg_divider_color)
                    .setHeight(1)
                    .setMarginLeft(context.resources.getDimensionPixelSize(R.dimen.topic_item_ml))
                    .setMarginRight(context.resources.getDimensionPixelSize(R.dimen.topic_item_mr))
            topicView?.addItemDecoration(RecyclerViewItemDecoration(context, builder.build()))
        } else {
            topicAdapter?.refreshTopics(topics)
        }
    }

    // true while the bot menu items are shown in place of the input bar
    private var menuClosed = true

    /**
     * menuClosed true means the bot item row is showing, so a tap returns to the text input;
     * otherwise the tap brings the bot items back.
     */
    private fun onMenuButtonClick(v: View) = if (menuClosed) {
        showMenu()
    } else {
        showBotMenu()
    }

    /**
     * Removes every child of the menu row except the six input-bar views named here, which drops
     * the items and dividers added by buildBotMenuItems. Walking from the last index down keeps
     * the indexes of children not yet visited stable while children are removed.
     */
    private fun removeMenuViews() {
        val parent = menuView!!.parent as ViewGroup
        for (i in parent.childCount - 1 downTo 0) {
            val view = parent.getChildAt(i)
            if (view !== chat_content && view !== menuDivider && view !== emojiButton && view !== mAudioView
                    && view !== sendPlusLayout && view !== menuView) {
                parent.removeView(view)
            }
        }
    }

    /**
     * Stores the menu and returns at once for a null or empty one. Otherwise it finds the menu
     * button, voice button and divider, shows the button and divider, and draws the bot item row,
     * because menuClosed starts as true.
     */
    fun initMenu(menu: JSONArray?) {
        menuData = menu
        if (menu == null || menu.size < 1) return
        menuView = findViewById(R.id.iv_menu)
        mAudioView = findViewById(R.id.chat_voice_btn)
        menuDivider = findViewById(R.id.v_menu_divider)

        visible(menuView)
        visible(menuDivider)

        refreshMenu(menu)
        menuView!!.setOnClickListener { v -> onMenuButtonClick(v) }
    }

    /**
     * Replaces the menu data and redraws the current mode: the bot item row while menuClosed is
     * true, the text input otherwise. initMenu must have run first, since both paths use menuView
     * with !!.
     */
    fun refreshMenu(menu: JSONArray) {
        menuData = menu
        if (menuClosed) showBotMenu() else showMenu()
    }

    /**
     * Called with this from the post in showBotMenu. It inserts one TextView per menu item into
     * the menu row, with a 1 px divider between neighbours, sizing the items from the current
     * widths of the row and the menu button.
     */
    private fun buildBotMenuItems(fl: FaceRelativeLayout) {
        fl.removeMenuViews()

        val menuList = AKBot.getBotMenuList(fl.menuData)
        val count = menuList.size
        val parent = fl.menuView!!.parent as ViewGroup
        val w = parent.width - fl.menuView!!.width - parent.paddingLeft - parent.paddingRight
        // Width left for items is the row width minus the menu button and paddings, minus the menu
        // divider and one pixel per item divider. For a 1080 px row without padding, a 120 px menu
        // button, a 1 px menu divider and three items: w = 960, remainW = 960 - 1 - 2 = 957 and
        // itemWidth = 319.
        val remainW = w - fl.menuDivider!!.width - (count - 1)
        val itemWidth = remainW / count
        val textSize = fl.context.resources.getDimension(R.dimen.bot_menu_txt_size)
        val paddingLeftRight = fl.context.resources.getDimensionPixelOffset(R.dimen.bot_menu_l_r_padding)
        for (i in 0 until count) {
            val textView = TextView(fl.context, null)
            val layoutParams = LinearLayout.LayoutParams(itemWidth, fl.menuView!!.height)
            layoutParams.gravity = Gravity.CENTER
            textView.text = menuList[i].name
            textView.setTextColor(fl.context.resources.getColor(R.color.black))
            textView.setBackgroundResource(R.drawable.bot_menu_bg_selector)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            textView.layoutParams = layoutParams
            textView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0)
            textView.isSingleLine = true
            textView.ellipsize = TextUtils.TruncateAt.END
            textView.tag = menuList[i]
            textView.gravity = Gravity.CENTER
            textView.setOnClickListener { v -> onBotMenuItemClick(fl, v) }

            // Items start at child index 3 with a divider after each item but the last, so three
            // items land at 3, 5 and 7 and their dividers at 4 and 6, all after the first three
            // children left by removeMenuViews.
            parent.addView(textView, 3 + i * 2)

            if (i < count - 1) {
                val divider = View(fl.context)
                val lineHeight = divider.context.resources.getDimensionPixelSize(R.dimen.bot_menu_divider_height)
                divider.layoutParams = LinearLayout.LayoutParams(1, lineHeight)
                (divider.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER
                divider.setBackgroundColor(divider.context.resources.getColor(R.color.lightgray))
                parent.addView(divider, 4 + i * 2)
            }
        }//end loop build menu item
        // Records that the bot row is showing, so the next menu button tap calls showMenu.
        fl.menuClosed = true
    }

    /**
     * The menu item is read back from the tag that buildBotMenuItems set on the view.
     */
    private fun onBotMenuItemClick(fl: FaceRelativeLayout, v: View) {
        val menu = v.tag as AKBot.BotMenu
        if (menu.type == 1) {    // send text content
            fl.chat_content!!.setText(menu.content)
            fl.sendBtn?.performClick()
        } else if (menu.type == 0) {    // open link
            // The view's context is cast to Activity, so this branch requires the bar to sit in an
            // Activity.
            GardeRexUtils.startWebActivityForBotMenu(menu.content, fl.context as Activity)
        } else {
            Log.w(TAG, "check type:" + menu.type)
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.unsupported_menu_type))
        }
    }

    /**
     * Hides the text box, the buttons and every panel, and closes the keyboard before building the
     * item row. The build is posted to menuView, so it runs after this call returns and reads
     * whatever widths the views have at that time.
     */
    private fun showBotMenu() {
        if (menuData == null || menuData!!.size < 1) {
            Log.w(TAG, "illegal data")
            return
        }
        gone(chat_content)
        gone(sendPlusLayout)
        gone(emojiButton)
        gone(mAudioView)
        gone(smallToolBar)
        hideFaceContainer()
        gone(voiceView)
        gone(ll_add_operation)

        closeInput()

        menuView!!.setImageResource(R.drawable.ic_menu_open)
        menuView!!.post { buildBotMenuItems(this) }
    }

    /**
     * Hides the send area, toolbars, voice hints and both panels and empties the topic list;
     * refreshInputBar calls it whenever sending is forbidden, and showSendLayout brings back only
     * the send area and toolbar.
     */
    private fun hideMenuViews() {
        gone(sendLayout)
        gone(smallToolBar)
        gone(voiceView)
        gone(findViewById<View>(R.id.tv_hint))
        gone(findViewById<View>(R.id.iv_hint))
        gone(ll_add_operation)
        gone(ll_facechoose)
        updateTopics(ArrayList<AKTopic>())
    }

    /**
     * Leaves the bot row: removes the item views, restores the input views and shows sendBtn or
     * addMoreBtn depending on whether the text box has text, matching what sendPlusWatcher would
     * show.
     */
    private fun showMenu() {
        if (menuData == null || menuData!!.size < 1) {
            Log.w(TAG, "illegal data")
            return
        }

        menuView!!.setImageResource(R.drawable.ic_menu_closed)
        removeMenuViews()

        visible(sendPlusLayout)
        visible(mAudioView)
        visible(emojiButton)
        if (!TextUtils.isEmpty(chat_content?.text)) {
            visible(sendBtn)
        } else {
            visible(addMoreBtn)
        }
        visible(smallToolBar)
        visible(chat_content)

        menuClosed = false
    }

    /**
     * Closes the add-more and face panels and clears the topic list; refreshInputBar calls it in
     * audio mode.
     */
    private fun hideAddOperation() {
        gone(ll_add_operation)
        hideFaceContainer()
        updateTopics(ArrayList<AKTopic>())
    }

    /**
     * Shows the custom emoticon tab: highlights its button, builds five-column pages from
     * EmoticonManager, then rebuilds the dots and the pager. inputMode is set by
     * onEmoticonTabClick, not here.
     */
    fun initEmoticon() {
        asimImageButton!!.setBackgroundColor(resources.getColor(R.color.transparent))
        emojiImageButton!!.setBackgroundColor(resources.getColor(R.color.transparent))
        (_findViewCached(R.id.iv_emoticon_img) as ImageButton?)!!.setBackgroundColor(resources.getColor(R.color.linegray))

        // 表情包
        buildEmoticonPages()

        // The dots must follow buildEmoticonPages, because they are counted from the new
        // pageViews.
        setupPageIndicators()
        setupFacePager()
    }

    /**
     * Greys out and disables the input controls for audio mode. The !! calls require the emoji,
     * photo, video, read-only and add-more buttons and the text box to exist, whereas enableInput
     * skips missing views; sendBtn is disabled but keeps its alpha.
     */
    private fun disableInput() {
        emojiButton!!.setEnabled(false)
        photoButton!!.setEnabled(false)
        videoButton!!.setEnabled(false)
        imageButton?.setEnabled(false)
        onlyReadView!!.setEnabled(false)
        chat_content!!.setEnabled(false)
        addMoreBtn?.setEnabled(false)
        sendBtn?.setEnabled(false)

        chat_content!!.alpha = 0.5f
        emojiButton!!.alpha = 0.5f
        addMoreBtn!!.alpha = 0.5f
        photoButton!!.alpha = 0.5f
        videoButton!!.alpha = 0.5f
        imageButton?.alpha = 0.5f
        onlyReadView!!.alpha = 0.5f
    }

    /**
     * Undoes disableInput; refreshInputBar calls it whenever the audio bit is clear.
     */
    private fun enableInput() {
        emojiButton?.setEnabled(true)
        photoButton?.setEnabled(true)
        videoButton?.setEnabled(true)
        imageButton?.setEnabled(true)
        onlyReadView?.setEnabled(true)
        chat_content?.setEnabled(true)
        addMoreBtn?.setEnabled(true)
        sendBtn?.setEnabled(true)

        chat_content?.alpha = 1f
        emojiButton?.alpha = 1f
        addMoreBtn?.alpha = 1f
        photoButton?.alpha = 1f
        videoButton?.alpha = 1f
        imageButton?.alpha = 1f
        onlyReadView?.alpha = 1f
    }

    fun getMAudioView(): ImageView? {
        return mAudioView
    }

    fun setMAudioView(mAudioView: ImageView?) {
        this.mAudioView = mAudioView
    }

    /**
     * Hides the custom emoticon tab and its settings button, both looked up through the view
     * cache.
     */
    fun hideEmotionView() {
        gone(_findViewCached(R.id.iv_emoticon_img) as ImageButton?)
        gone(_findViewCached(R.id.emoticon_set) as ImageButton?)
    }

    /**
     * invisible keeps the space the hints take in the layout, unlike gone.
     */
    fun hideVoiceHint() {
        invisible(findViewById<View>(R.id.tv_hint))
        invisible(findViewById<View>(R.id.iv_hint))
    }

    fun displayVoiceHint() {
        visible(findViewById<View>(R.id.tv_hint))
        visible(findViewById<View>(R.id.iv_hint))
    }

    fun setTopicClickListener(l: View.OnClickListener) {
        this@FaceRelativeLayout.topicClickListener = l
    }

    /**
     * Disposes the topic observer; the view stays usable but receives no more topics.
     */
    private fun disposeObserver() {
        disposable?.dispose()
    }

    fun destroy() {
        disposeObserver()
    }

    /**
     * Returns the view with id FaceRelativeLayout found in found_View, null before
     * onFinishInflate.
     */
    override fun getContainerView(): View? {
        return containerView
    }

    fun _clearFindViewByIdCache() {
        _cachedViews.clear()
    }

    /**
     * Cache for _findViewCached, keyed by view id; it is created with the instance, so it exists
     * before onFinishInflate uses it.
     */
    private val _cachedViews = kotlin.collections.LinkedHashMap<Int, View?>()

    /**
     * Looks a view up once and keeps it. Misses are not stored, so an absent id is searched again
     * on every call; _clearFindViewByIdCache forces fresh lookups after the children change.
     */
    fun _findViewCached(id: Int): View? {
        var view: View? = _cachedViews.get(id)
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                _cachedViews.put(id, view)
            }
        }
        return view
    }

    /**
     * The cast requires the mIVSignal view to exist; the other three satellite setters have the
     * same requirement for their own ids.
     */
    fun setSatelliteSignalListener(listener: View.OnClickListener?) {
        satelliteSignalListener = listener
        (_findViewCached(R.id.mIVSignal) as ImageView).setOnClickListener(listener)
    }

    fun setSatelliteInfoListener(listener: View.OnClickListener?) {
        satelliteInfoListener = listener
        (_findViewCached(R.id.mIVInfo) as ImageView).setOnClickListener(listener)
    }

    fun setSatelliteSendListener(listener: View.OnClickListener?) {
        satelliteSendListener = listener
        (_findViewCached(R.id.mIVSend) as ImageView).setOnClickListener(listener)
    }

    fun setSatelliteAutoSendListener(listener: View.OnClickListener?) {
        satelliteAutoSendListener = listener
        (_findViewCached(R.id.mIVAutoSend) as ImageView).setOnClickListener(listener)
    }

    fun getSatelliteSignalListener(): View.OnClickListener? {
        return satelliteSignalListener
    }

    fun getSatelliteInfoListener(): View.OnClickListener? {
        return satelliteInfoListener
    }

    fun getSatelliteSendListener(): View.OnClickListener? {
        return satelliteSendListener
    }

    fun getSatelliteAutoSendListener(): View.OnClickListener? {
        return satelliteAutoSendListener
    }

    /**
     * Trims the bar for a bot chat: hides the toolbar and emoticon tabs, switches to
     * secondaryWatcher, and hides addMoreBtn, which that watcher never shows again.
     */
    fun aiBotHide() {
        gone(smallToolBar)
        hideEmotionView()
        removeSendPlusWatcher()
        gone(addMoreBtn)
    }

    /**
     * Rebuilds the emoticon pages only while the emoticon tab is the current one; in the two emoji
     * modes the pages are left alone.
     */
    fun refreshEmoticon() {
        if (inputMode == 2) {
            initEmoticon()
        }
    }

    fun setActivityContext(a: Activity) {
        activity = a
    }

    fun setActivityWith(a: String) {
        this.chatWith = a
    }

    /**
     * Runs once from onFinishInflate. found_View must come first, because the loaders write
     * vp_contains.tag and the page builders read vp_contains and the dot container; the bar opens
     * on default emoji pages with seven columns.
     */
    private fun setupViews() {
        found_View()

        // Both loaders set vp_contains.tag, so after these two calls the tag holds the akey list.
        loadDefaultEmojiData()
        loadEmojiData()
        buildFacePages(default_emoji_items as List<List<ChatEmoji>>?, 7, false)
        setupPageIndicators()
        setupFacePager()
    }

    /**
     * inputMode is set after initEmoticon, so refreshEmoticon sees 2 only once this tab has been
     * opened.
     */
    private fun onEmoticonTabClick(view: View) {
        initEmoticon()
        inputMode = 2
    }

    /**
     * Clears the settings button's long-click listener and opens the emoticon management screen.
     */
    private fun onEmoticonSetClicked(view: View) {
        (_findViewCached(R.id.emoticon_set) as ImageButton).setOnLongClickListener(null)
        context.startActivity(Intent(context, EmoticonManagerActivity::class.java))
    }

    /**
     * Highlights the akey tab and rebuilds the pager with six-column akey pages; from API 23 the
     * two-argument getColor is used with a null theme.
     */
    private fun onAsimTabClick(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            asimImageButton!!.setBackgroundColor(resources.getColor(R.color.linegray, null))
            emojiImageButton!!.setBackgroundColor(resources.getColor(R.color.transparent, null))
        } else {
            asimImageButton!!.setBackgroundColor(resources.getColor(R.color.linegray))
            emojiImageButton!!.setBackgroundColor(resources.getColor(R.color.transparent))
        }
        (_findViewCached(R.id.iv_emoticon_img) as ImageButton?)!!.setBackgroundColor(resources.getColor(R.color.transparent))
        buildFacePages(akey_emoji_items as List<List<ChatEmoji>>?, 6, true)
        setupPageIndicators()
        setupFacePager()
        inputMode = 1
    }

    /**
     * Same steps as the akey tab, but with the default list, seven columns and inputMode 0.
     */
    private fun onEmojiTabClick(view: View) {
        asimImageButton!!.setBackgroundColor(resources.getColor(R.color.transparent))
        emojiImageButton!!.setBackgroundColor(resources.getColor(R.color.linegray))
        (_findViewCached(R.id.iv_emoticon_img) as ImageButton?)!!.setBackgroundColor(resources.getColor(R.color.transparent))
        buildFacePages(default_emoji_items as List<List<ChatEmoji>>?, 7, false)
        setupPageIndicators()
        setupFacePager()
        inputMode = 0
    }

    /**
     * Installs a fresh adapter and resets both the pager and mPageIndex to page 0. Each call adds
     * a page listener, which keeps mPageIndex and the dots in step with the visible page.
     */
    private fun setupFacePager() {
        vp_contains?.adapter = FacePagerAdapter(pageViews)
        vp_contains?.currentItem = 0
        mPageIndex = 0
        vp_contains?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(arg0: Int) {}

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(i: Int) {
                mPageIndex = i
                drawPoint(i)
                imageViews!![i].setBackgroundResource(R.drawable.moon_page_selected)
            }
        })
    }

    /**
     * A null or empty ExpressionUtil list triggers initAKEmotionData and the list is read again,
     * so the result stays null or empty if that load leaves it so.
     */
    private fun loadDefaultEmojiData() {
        default_emoji_items = if (ExpressionUtil.default_emoji_items == null) {
            init()
            ExpressionUtil.default_emoji_items
        } else if (!ExpressionUtil.default_emoji_items.isEmpty()) {
            ExpressionUtil.default_emoji_items
        } else {
            init()
            ExpressionUtil.default_emoji_items
        }
        vp_contains?.tag = default_emoji_items
    }

    private fun loadEmojiData() {
        akey_emoji_items = if (ExpressionUtil.akey_emoji_items == null) {
            init()
            ExpressionUtil.akey_emoji_items
        } else if (!ExpressionUtil.akey_emoji_items.isEmpty()) {
            ExpressionUtil.akey_emoji_items
        } else {
            init()
            ExpressionUtil.akey_emoji_items
        }
        vp_contains?.tag = akey_emoji_items
    }

    /**
     * Loads the ExpressionUtil emoji data; each loader calls it when its own list is null or
     * empty.
     */
    private fun init(){
        ExpressionUtil.initAKEmotionData()
    }

    /**
     * Returns true when default_emoji_items already has pages. Otherwise it rebuilds that list
     * from the elements of vp_contains.tag that are lists, skipping anything else, and returns
     * false even when pages were found.
     */
    private fun loadFacePagesFromTag(): Boolean {
        if (default_emoji_items != null && !default_emoji_items!!.isEmpty()) {
            return true
        }
        if (vp_contains != null && vp_contains!!.tag is List<*>) {
            val tmpList = vp_contains!!.tag as List<*>
            val buildList = ArrayList<List<*>>()
            for (o in tmpList) {
                if (o is List<*>) {
                    buildList.add(o)
                }
            }
            default_emoji_items = buildList
        }
        return false
    }

    /**
     * Hides the keyboard using the window of the Activity's focused view; with no Activity or no
     * focused view nothing happens.
     */
    fun closeInput() {
        if (activity == null) {
            Log.w(TAG, "illegal activity")
            return
        }
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (activity!!.currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Requests the keyboard for focusView, but only while the Activity has some focused view;
     * otherwise the request is skipped without a log.
     */
    fun openInput(focusView: View?) {
        if (activity == null || focusView == null) {
            Log.w(TAG, "illegal activity")
            return
        }
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (activity!!.currentFocus != null) {
            inputMethodManager.showSoftInput(focusView, 0)
        }
    }

    /**
     * Fills pageViews with one GridView per page and mFaceGVdapters with the matching adapters in
     * the same order, so mPageIndex indexes both. pages must be non-null, and vp_contains must
     * exist because its width sizes the cells.
     */
    private fun buildFacePages(pages: List<List<ChatEmoji>>?, numColumns_BUILD_DEFAULT: Int, isAKEmoji: Boolean) {
        faceType = if (isAKEmoji) 1 else 0
        pageViews = ArrayList()
        mFaceGVdapters = ArrayList()
        // Refills default_emoji_items only when it is empty; the grids built below always come
        // from the pages argument.
        loadFacePagesFromTag()
        val pageList = pages!!
        // 这里就是要显示到viewpage中的view
        for (i in pageList.indices) {
            val mChatEmoji = GridView(context)

            val faceAdapter = FaceAdapter(mChatEmoji.context, pageList[i], vp_contains!!.width, isAKEmoji)
            mChatEmoji.adapter = faceAdapter
            mFaceGVdapters!!.add(faceAdapter)
            mChatEmoji.onItemClickListener = this
            // Long-pressing the delete cell clears the whole text box; the long press is consumed
            // on every cell.
            mChatEmoji.setOnItemLongClickListener { parent, view, position, id ->
                val emoji = mFaceGVdapters!![mPageIndex].getItem(position) as ChatEmoji
                if (emoji.id == R.drawable.emoji_delete_default) {
                    chat_content!!.setText(null)
                }
                true
            }
            mChatEmoji.numColumns = numColumns_BUILD_DEFAULT
            mChatEmoji.setBackgroundColor(Color.TRANSPARENT)// 颜色
            // vp_contains has width 0 before its first layout, as during onFinishInflate; with
            // STRETCH_COLUMN_WIDTH the grid shares the free row width among the fixed number of
            // columns, so the cells still fill the page.
            mChatEmoji.columnWidth = vp_contains!!.width / numColumns_BUILD_DEFAULT // 宽度
            mChatEmoji.horizontalSpacing = 1
            mChatEmoji.verticalSpacing = 1
            mChatEmoji.stretchMode = GridView.STRETCH_COLUMN_WIDTH
            mChatEmoji.cacheColorHint = 0
            mChatEmoji.selector = ColorDrawable(Color.TRANSPARENT)
            mChatEmoji.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            mChatEmoji.gravity = Gravity.CENTER
            pageViews!!.add(mChatEmoji)
        }
    }

    /**
     * Builds the custom emoticon pages: the current emoticons sorted by time, with an add entry in
     * front while fewer than 100 exist, cut into pages of ten shown as two rows of five.
     */
    private fun buildEmoticonPages() {
        pageViews = ArrayList()
        mFaceGVdapters = ArrayList()
        val emoticonList = ArrayList<Emoticon>()
        // The add entry's time holds the add icon's resource id; it is inserted after sorting, so
        // its time plays no part in the order.
        val default = Emoticon()
        default.setTime(R.mipmap.emoticon_add.toLong())
        emoticonList.addAll(EmoticonManager.getInstance().getCurrentEmoticon().values)
        emoticonList.sortBy { it.time }
        if (emoticonList.size < 100) {
            emoticonList.add(0, default)
        }
        val emoticonPageList = ArrayList<ArrayList<Emoticon>>()
        val totalSize = emoticonList.size
        if (totalSize <= 0) {
            return
        }
        // The page count is the entry count, add entry included, divided by ten. For example, 25
        // entries give ceil(25 / 10) = 3 pages, starting at 0, 10 and 20 and ending at 9, 19 and
        // 24, so the pages hold 10, 10 and 5.
        val maxPage = Math.ceil(totalSize / 10.toDouble()).toInt()
        for (i in 1..maxPage) {
            // Page i, counted from 1, starts at (i - 1) * 10, and end lies nine further on, capped
            // at the last index; the i == 1 branch yields the same 0 as the formula.
            val start = if (i == 1) 0 else (i - 1) * 10
            val end = let {
                if (start + 9 < totalSize)
                    start + 9
                else
                    totalSize - 1
            }
            Log.d(TAG, "start : $start , end : $end")
            val emoticons = ArrayList<Emoticon>()
            // Copies the inclusive range from start to end, that is end - start + 1 entries.
            for (j in 0..end - start) {
                emoticons.add(emoticonList[start + j])
            }
            Log.d(TAG, "page $i emoticon size is ${emoticons.size}")
            emoticonPageList.add(emoticons)
        }

        val pageNum = emoticonPageList.size

        for (i in 0 until pageNum) {
            val face = GridView(context)
            val emoticons = emoticonPageList[i]
            val emotiAdapter = EmoticonAdapter(emoticons, face.context)
            face.adapter = emotiAdapter
            // Five columns with ten entries per page give two rows.
            face.numColumns = 5
            face.setBackgroundColor(Color.TRANSPARENT)// 颜色
            face.columnWidth = vp_contains!!.width / 5// 宽度
            face.horizontalSpacing = 1
            face.verticalSpacing = 1
            face.stretchMode = GridView.STRETCH_COLUMN_WIDTH
            face.cacheColorHint = 0
            face.selector = ColorDrawable(Color.TRANSPARENT)
            face.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            face.gravity = Gravity.CENTER
            pageViews!!.add(face)
            // Each grid gets its own listener that reads emoticonPageList by its page index i, so
            // these grids do not depend on mPageIndex the way the emoji grids do.
            face.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                val emoticon = emoticonPageList[i][position]
                // the first cell without an id is the "add emoticon" entry
                if (position == 0) {
                    val id = emoticon.id
                    // Position 0 is checked on every page, but an entry there with a non-empty id
                    // is sent like any other; only an entry without an id posts AddEmoticonEvent.
                    if (id == null || id.isEmpty()) {
                        EventBusUtils.sendEvent(AddEmoticonEvent())
                        return@OnItemClickListener
                    }
                }
                sendEmoticon(emoticon)
            }
        }
    }

    /**
     * Shows a waiting dialog when activity is an IBaseActivity, sends the emoticon's local file
     * off the main thread with doAsync, and dismisses the dialog back on the UI thread.
     */
    private fun sendEmoticon(emoticon: Emoticon) {
        var emoticonName = chatWith
        if (emoticonName == null || emoticonName.length == 0) {
            emoticonName = ""
        }

        // The path is resolved from the emoticon url on the calling thread, before the background
        // work starts.
        val emoticonPath = FileUtil.getEmoticonPath(emoticon.url)
        if (activity != null && activity is IBaseActivity) {
            (activity as IBaseActivity).showPGDialog(ResourceUtils.getString(activity, R.string.waiting))
        }

        doAsync {
            EmoticonManager.getInstance().sendEmoticon(emoticonPath, emoticonName)
            uiThread { (activity as? IBaseActivity)?.dismissPGDialog() }
        }
    }

    /**
     * Removes the old dots and adds one per page, marking the first as selected to match
     * setupFacePager resetting to page 0; pageViews must already be built.
     */
    private fun setupPageIndicators() {
        imageViews = ArrayList()
        iv_image?.removeAllViews()
        // 绘制底部的点
        for (i in pageViews!!.indices) {
            val imageView = ImageView(context)
            imageView.setBackgroundResource(R.drawable.moon_page_unselected)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            iv_image?.addView(imageView, layoutParams)
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.moon_page_selected)
            }
            imageViews?.add(imageView)
        }
    }

    /**
     * Finds the child views and wires their listeners. The emoticon_set cast requires that button
     * to exist; the other lookups may come back null here, but later methods use !! on several of
     * these fields.
     */
    private fun found_View() {

        containerView = findViewById<View>(R.id.FaceRelativeLayout)
        vp_contains = findViewById(R.id.vp_contains)
        chat_content = findViewById(R.id.chat_content)
        iv_image = findViewById(R.id.iv_image)
        emojiImageButton = findViewById(R.id.iv_emoji_image)
        asimImageButton = findViewById(R.id.iv_asim_image)
        if (emojiImageButton != null) {
            emojiImageButton!!.setOnClickListener { v -> onEmojiTabClick(v) }
        }
        if (asimImageButton != null) {
            asimImageButton!!.setOnClickListener { v -> onAsimTabClick(v) }
        }
        (_findViewCached(R.id.iv_emoticon_img) as ImageButton?)?.setOnClickListener { v -> onEmoticonTabClick(v) }
        (_findViewCached(R.id.emoticon_set) as ImageButton).setOnClickListener { v -> onEmoticonSetClicked(v) }
        // 表情布局整体
        ll_facechoose = findViewById(R.id.ll_facechoose)
        // 图片和拍照的整体布局
        ll_add_operation = findViewById(R.id.ll_add_operation)
        addMoreBtn = findViewById(R.id.chat_add_more_btn)
        addMoreBtn?.setOnClickListener(this)
        emojiButton = findViewById(R.id.chat_emoji_btn)
        emojiButton?.setOnClickListener(this)
        // 录音整体布局
        voiceView = findViewById(R.id.ll_voice)
        // 发送按钮
        sendBtn = findViewById(R.id.chat_normal_sendbtn)
        sendPlusLayout = findViewById(R.id.send_plus_layout)
        groupModeHint = findViewById(R.id.tv_group_mode_hint)
        smallToolBar = findViewById(R.id.small_tool_bar)
        sendLayout = findViewById(R.id.ll_send_layout)
        // 照片
        imageButton = findViewById(R.id.image_sml_btn)
        // 拍照
        photoButton = findViewById(R.id.photo_sml_btn)
        videoButton = findViewById(R.id.video_sml_btn)
        onlyReadView = findViewById(R.id.iv_only_read)
        destroyButton = findViewById(R.id.destroy_btn)
        noShotView = findViewById(R.id.iv_noshot)
        topicView = findViewById(R.id.rv_topic_view)
        mimoTalkHintView = findViewById(R.id.mimoTalkHintTV)

        // Taps on the text box go to onClick. The two watchers are added only here, and
        // removeTopicWatcher and removeSendPlusWatcher take them off again.
        chat_content?.apply {
            setOnClickListener(this@FaceRelativeLayout)
            addTextChangedListener(topicWatcher)
            addTextChangedListener(sendPlusWatcher)
        }

        gv_util_grid = findViewById(R.id.ll_add_operation)
        gone(mimoTalkHintView)
    }

    fun getTime(): Long {
        return time
    }

    /**
     * Returns true only when the face panel was visible and has now been hidden, so a caller can
     * tell whether anything was closed.
     */
    fun hideFaceView(): Boolean {
        if (ll_facechoose!!.visibility == View.VISIBLE) {
            hideFaceContainer()
            return true
        }
        return false
    }

    /**
     * Works like hideFaceView for the add-more panel, and also calls switchOff on the text box and
     * hides the mimo talk hint.
     */
    fun hideAddMoreView(): Boolean {
        if (ll_add_operation!!.visibility == View.VISIBLE) {
            gone(ll_add_operation)

            chat_content?.switchOff()
            gone(mimoTalkHintView)
            return true
        }
        return false
    }

    private fun hideFaceContainer() {
        gone(ll_facechoose)
    }

    /**
     * Shows the voice panel and its hints and focuses the text box; the other panels are left as
     * they are.
     */
    fun displayVoiceView() {
        chat_content?.requestFocus()
        visible(voiceView)
        visible(findViewById<View>(R.id.tv_hint))
        visible(findViewById<View>(R.id.iv_hint))
        visible(findViewById<View>(R.id.voice_record_img))
    }

    /**
     * Hides the voice panel and drops focus only when the text box is empty, so typed text keeps
     * its cursor. Returns whether the panel was visible.
     */
    fun hideVoiceView(): Boolean {
        if (voiceView != null && voiceView!!.visibility == View.VISIBLE) {
            gone(voiceView)
            if (TextUtils.isEmpty(chat_content?.text)) {
                chat_content?.clearFocus()
            }
            return true
        }
        return false
    }

    fun isVoiceViewVisible(): Boolean {
        return voiceView != null && voiceView!!.visibility == View.VISIBLE
    }

    /**
     * Requires ll_facechoose to have been found; unlike isVoiceViewVisible, there is no null
     * check.
     */
    fun isFaceViewVisible(): Boolean {
        return ll_facechoose!!.visibility == View.VISIBLE
    }

    fun isAddMoreViewVisible(): Boolean {
        return ll_add_operation!!.visibility == View.VISIBLE
    }

    /**
     * Handles the three clicks wired in found_View. The emoji and add-more buttons close the
     * keyboard and the other panels, then toggle their own panel; the broadcast goes out only when
     * a panel opens, not when it closes.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.chat_emoji_btn) {
            closeInput()
            hideVoiceView()
            hideAddMoreView()
            if (ll_facechoose!!.visibility == View.VISIBLE) {
                gone(ll_facechoose)
            } else {
                visible(ll_facechoose)
                context.sendBroadcast(Intent(BroadcastActions.ACTION_INPUT_PANEL_SHOWN))
            }
            chat_content?.requestFocus()
        } else if (v.id == R.id.chat_add_more_btn) {
            closeInput()
            hideFaceView()
            hideVoiceView()
            if (ll_add_operation!!.visibility == View.VISIBLE) {
                gone(ll_add_operation)
            } else {
                visible(ll_add_operation)
                context.sendBroadcast(Intent(BroadcastActions.ACTION_INPUT_PANEL_SHOWN))
            }
            // Focus is dropped for the add-more panel but kept for the face panel, whose emoji are
            // inserted into the text box.
            chat_content?.clearFocus()
        } else if (v.id == R.id.chat_content) {
            // Closes all three panels and focuses the text box.
            hideFaceView()
            hideAddMoreView()
            hideVoiceView()
            chat_content?.requestFocus()
        }

    }

    /**
     * setupViews runs here, once the XML children exist; until then every view field is null.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        Log.w(TAG, "onFinishInflate")
        setupViews()
    }

    /**
     * Handles taps on the default and akey grids, taking the emoji from the adapter of page
     * mPageIndex at position arg2. The delete cell removes one unit before the cursor, and any
     * other emoji with a character is inserted at the cursor.
     */
    override fun onItemClick(arg0: AdapterView<*>, arg1: View, arg2: Int, arg3: Long) {
        val emoji = mFaceGVdapters!![mPageIndex].getItem(arg2) as ChatEmoji
        if (emoji.id == R.drawable.emoji_delete_default) {
            val selectionStart = chat_content!!.selectionStart// 获取光标的位置
            val allEditText = chat_content!!.text

            if (selectionStart > 0) {
                // With the cursor after it, text of length one is cleared whole.
                if (allEditText.length == 1) {
                    chat_content!!.setText("")
                } else {
                    val before = allEditText.subSequence(
                            selectionStart - 1,
                            selectionStart)
                    val subStr = allEditText.subSequence(0,
                            selectionStart)
                    // A trailing ] deletes back to the last [ before the cursor: in "hi[smile]"
                    // with the cursor at 9, [ is at 2 and the range 2..9 is removed, leaving "hi".
                    // With no [ at all, everything up to the cursor is deleted.
                    if ("]".contentEquals(before)) {
                        val startIndex = subStr.toString().lastIndexOf("[")
                        chat_content!!.text.delete(
                                if (startIndex != -1) startIndex else 0, selectionStart)
                    } else {

                        // Otherwise the last two characters are tested as one akey emotion and
                        // removed together if they match, else one character goes; Math.max keeps
                        // the start at 0 when the cursor is at 1.
                        val suplen = allEditText.subSequence(
                                Math.max(selectionStart - 2, 0),
                                selectionStart).toString()
                        if (ExpressionUtil.isAkeyEmotion(suplen)) {
                            chat_content!!.text.delete(
                                    Math.max(selectionStart - 2, 0), selectionStart)
                        } else {
                            chat_content!!.text.delete(
                                    Math.max(selectionStart - 1, 0), selectionStart)
                        }
                    }
                }
            }
            return
        }

        if (!TextUtils.isEmpty(emoji.character)) {

            val cursor = chat_content!!.selectionStart
            // The insert is dropped when the cursor plus the character length passes five times
            // contentSizeLimit(): with a limit of 200 the cap is 1000, so a 4-character emoji at
            // cursor 998 is ignored. At cursor 0 the cap is not checked.
            if (faceType == 0) {
                if (cursor > 0) {
                    if (emoji.character.length + cursor > AppConfigManager.getInstance().contentSizeLimit() * 5) {
                        return
                    }

                    chat_content!!.text.insert(cursor, emoji.character)
                } else {
                    chat_content!!.text.insert(0, emoji.character)
                }
            } else if (faceType == 1) {
                // Akey emoji are inserted as the span from ExpressionUtil.addFace, but the cap
                // still counts the raw character length.
                val strSpan = ExpressionUtil.addFace(context, emoji.id,
                        emoji.character)

                if (cursor > 0) {
                    if (emoji.character.length + cursor > AppConfigManager.getInstance().contentSizeLimit() * 5) {
                        return
                    }

                    chat_content!!.text.insert(cursor, strSpan)
                } else {
                    chat_content!!.text.insert(0, strSpan)
                }
            }
        }
    }

    /**
     * 表情页改变时，dot随之改变
     */
    fun drawPoint(index: Int) {
        // Marks the dot at index as selected and every other dot as unselected; an index outside
        // the list leaves all dots unselected. imageViews must already be built.
        imageViews!!.let {
            for (i in it.indices) {
                if (index == i) {
                    it[i].setBackgroundResource(R.drawable.moon_page_selected)
                } else {
                    it[i].setBackgroundResource(R.drawable.moon_page_unselected)
                }
            }

        }
    }

    /**
     * Deletes one unit before the cursor by the same rules as the delete cell in onItemClick; any
     * Throwable is caught and passed to GardeRexUtils.logException instead of reaching the caller.
     */
    fun bonchatDeleteEmoji() {
        try {
            val selectionStart = chat_content!!.selectionStart// 获取光标的位置
            val allEditText = chat_content!!.text
            if (selectionStart > 0 && allEditText != null) {
                if (allEditText.length == 1) {
                    chat_content!!.setText("")
                    return
                }
                val before = allEditText.subSequence(selectionStart - 1,
                        selectionStart)
                val subStr = allEditText.subSequence(0, selectionStart)
                if ("]".contentEquals(before)) {
                    val startIndex = subStr.toString().lastIndexOf("[")
                    chat_content!!.text.delete(
                            if (startIndex != -1) startIndex else 0, selectionStart)
                } else {
                    val suplen = allEditText.subSequence(
                            Math.max(selectionStart - 2, 0), selectionStart).toString()
                    if (ExpressionUtil.isAkeyEmotion(suplen)) {
                        chat_content!!.text.delete(
                                Math.max(selectionStart - 2, 0), selectionStart)
                    } else {
                        chat_content!!.text.delete(
                                Math.max(selectionStart - 1, 0), selectionStart)
                    }
                }
            }
        } catch (e: Throwable) {
            GardeRexUtils.logException(e)
        }

    }

    /**
     * Applies the flags in stages. The bit 0x100 and the satellite bit 0x20 each take over and
     * return. Otherwise one branch chooses which controls and hint show, the audio bit 0x1 then
     * enables or disables input, and a last chain sets the hint text. isGroupOwner lifts the input
     * ban, while isCanSpeck lifts the text ban and the no-blackboard rule.
     */
    fun refreshInputBar(flags: Int, isCanSpeck: Boolean, isGroupOwner: Boolean) {
        Log.debug(TAG, "refreshInputBar $flags")
        val retrieve = flags and 0x20000
        val blackList = flags and 0x40000
        val audio = flags and 0x1
        val text = flags and 0x10
        val input = flags and 0x10000
        val blackBoard = flags and 0x1000
        // Each flag is tested by masking its own bit, so several can be set at once; flags
        // 0x10011, for example, set the input, text and audio bits, and the chains below decide
        // which one wins.
        val isSatellite: Boolean = (flags and 0x20) == 0x20
        val isRetrieveForbidden = retrieve == 0x20000
        val isInBlackList = blackList == 0x40000
        val isAudioForbidden = audio == 0x1
        val isTextForbidden = text == 0x10
        val isInputForbidden = input == 0x10000
        val isNoBlackBoard = blackBoard == 0x1000
        // When bit 0x100 is set (not in the secure mode), the bar is hidden and only the
        // no_sec_mode hint is shown. This check comes first and returns, so no other flag can
        // bring the input back.
        if ((flags and 0x100) == 0x100) {
            closeInput()

            hideMenuViews()
            visible(groupModeHint)
            groupModeHint?.text = StringUtils.getStrByResId(R.string.no_sec_mode_forbidden_send_msg)
            return
        }

        // Satellite mode shows the satellite controls and hides the normal bar; on every path past
        // this check the satellite include is hidden again.
        if (isSatellite) {//卫星功能
            visible(_findViewCached(R.id.mIncludeSatellite))
            hideMenuViews()
            return
        }
        gone(_findViewCached(R.id.mIncludeSatellite))

        // The branches are checked in the order retrieve, black list, input ban, text ban, no
        // blackboard. For example, flags 0x10010 with isGroupOwner false hide the bar for the
        // input ban and never reach the text ban branch.
        if (isRetrieveForbidden) {
            closeInput()

            hideMenuViews()
            visible(groupModeHint)
        } else if (isInBlackList) {
            closeInput()

            hideMenuViews()
            gone(groupModeHint)
        } else if (isInputForbidden) {
            if (isGroupOwner) {
                gone(groupModeHint)
                showSendLayout()
            } else {
                closeInput()
                hideMenuViews()
                visible(groupModeHint)
            }
        } else if (isTextForbidden) {
            if (isCanSpeck) {
                gone(groupModeHint)
                showSendLayout()
            } else {
                closeInput()
                hideMenuViews()
                visible(groupModeHint)
            }
        } else if (isNoBlackBoard && !isCanSpeck) {
            visible(groupModeHint)
            hideMenuViews()
        } else {
            gone(groupModeHint)
            showSendLayout()
        }

        // Runs after the branch above, whichever it took: in audio mode the hint is shown, the
        // add-more and face panels close and input is greyed out even when that branch showed the
        // send layout.
        if (isAudioForbidden) {
            visible(groupModeHint)
            closeInput()
            hideAddOperation()
            disableInput()
        } else {
            enableInput()
        }

        // The hint text has its own order: retrieve, black list, text and audio together (mask
        // 0x11), audio, text, input ban, no blackboard. Flags 0x10001 give the audio mode text,
        // since 0x10001 and 0x11 is 0x1, not 0x11.
        var statusText = ""
        if (isRetrieveForbidden) {
            // The pair's second value is the text shown; the first decides whether the
            // lng_nicklock_unlock string is appended after a space.
            val retriveServer = AppConfigManager.getInstance().getCurrentServerStatus()
            val isPsReadOnly = retriveServer.second
            val isPsReadOnly_ = retriveServer.first

            if (isPsReadOnly_) {
                statusText = " " + ResourceUtils.getString(context, R.string.lng_nicklock_unlock)
            }

            // The appended part carries a ClickableSpan. LinkMovementMethod lets spans in the hint
            // receive taps, and the transparent highlight colour hides their pressed state.
            if (statusText.isNotEmpty()) {
                val spannableStringBuilder = SpannableStringBuilder()
                val sp1 = SpannableString(isPsReadOnly)
                val sp2 = SpannableString(statusText)
                sp1.setSpan(
                        ForegroundColorSpan(resources.getColor(R.color.lightgray)),
                        0, sp1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sp2.setSpan(
                        EventClickSpan(),
                        0, sp2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableStringBuilder.append(sp1)
                spannableStringBuilder.append(sp2)
                groupModeHint?.highlightColor = Color.TRANSPARENT
                groupModeHint?.movementMethod = LinkMovementMethod.getInstance()
                groupModeHint?.text = spannableStringBuilder
            } else {
                // Clearing the movement method removes the link handling an earlier call may have
                // set for the clickable text.
                groupModeHint?.movementMethod = null
                groupModeHint?.text = isPsReadOnly
            }

        } else if (isInBlackList) {
            groupModeHint?.text = ""
        } else if ((flags and 0x11) == 0x11) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_was_banned) + " & " + StringUtils.getStrByResId(R.string.group_audio_mode)
        } else if (isAudioForbidden) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_audio_mode)
        } else if (isTextForbidden) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_was_banned)
        } else if (isInputForbidden) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.you_had_ban)
        } else if (isNoBlackBoard) {
            groupModeHint?.text = StringUtils.getStrByResId(R.string.group_no_black_board)
        } else {
            // Reached only when none of the hint bits is set, which repeats the showing and
            // enabling the earlier steps already did for such flags.
            gone(groupModeHint)
            showSendLayout()
            enableInput()
        }
    }


    /**
     * Switches the add-more grid between mimo talk operations, shown together with the hint, and
     * the normal operations; the normal case also hides both the grid and the hint.
     */
    fun switchToMimoTalkView(isEnable: Boolean) {
        if (isEnable) {
            gv_util_grid?.showMimoTalkOp()
            visible(gv_util_grid)
            visible(mimoTalkHintView)
        } else {
            gv_util_grid?.showNormalOp()
            gone(mimoTalkHintView)
            gone(gv_util_grid)
        }
    }

    private class EventClickSpan : ClickableSpan() {
        override fun onClick(widget: View) {
        }
    }

    companion object {
        private const val TAG = "FaceRelativeLayout"
    }

    /** The send button, shown while the input has text. */
    val normalSendButton: View?
        get() = sendBtn

    /** The add-more (plus) button, shown while the input is empty. */
    val addMoreButton: View?
        get() = addMoreBtn
}
