/*
 * Shows one user's sign-in calendar for a group and lets the current user sign in from it.
 * onCreate reads the user and group from the intent, then initData sets up the header, month
 * navigation, rank entry and button modes, and loadSignData fetches the user's records on a
 * background thread. On the UI thread, fillRecords turns the records into day markers in map,
 * counts this month's sign-ins, finds today's sign-in and lowers the earliest month that can be
 * browsed. changeMonth keeps curYear and curMonth between that month and the calendar's current
 * month. signIn submits a sign-in and, on success, marks today and raises the three counters in
 * place.
 */
package ak.im.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.im.R
import ak.im.module.User
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.SignInManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.resources.BinaryUtils
import com.asim.protobuf.Garderex
import views.ViewUtils
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.activity_sign_detail.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SignDetailActivity : SwipeBackActivity() {
    lateinit var groupName: String
    lateinit var user: User
    /**
     * Day markers keyed by Calendar.toString(), so two records on the same day give one marker;
     * initData creates it and fillRecords and signIn add to it.
     */
    lateinit var map: HashMap<String, com.haibin.calendarview.Calendar>
    /**
     * Year and 1-based month shown in the header, moved only by changeMonth.
     */
    private var curYear = 0
    private var curMonth = 0
    /**
     * Earliest month changeMonth may reach; it starts at the current month and fillRecords lowers
     * it to the month of the earliest record.
     */
    private var minYear = 0
    private var minMonth = 0
    private var todaySignInTime = 0L
    /**
     * Grows on each fillRecords call and is never reset.
     */
    private var monthSignCount = 0
    private var signedToday = false
    private var isSelf = false
    var from = false
    val TAG = "SignDetailActivity"

    /**
     * Requires a non-empty list, because sortList[0] is read at the end; loadSignData checks this
     * first. Ascending order makes sortList[0] the earliest record and leaves todaySignInTime on
     * the latest record of today.
     */
    fun fillRecords(list: List<Garderex.MucSignInUserRecord>) {
        var now = Calendar.getInstance()
        val sortList = list.sortedBy { it.signinTime }

        for(record in sortList) {
            now.time = Date(record.signinTime)
            // Calendar.MONTH is 0-based while calendarView.curMonth is 1-based, hence the +1; a
            // record in March gives MONTH 2, compared as 3.
            if (now.get(Calendar.YEAR) == calendarView.curYear &&
                    (now.get(Calendar.MONTH) + 1) == calendarView.curMonth) {
                monthSignCount += 1
            }
            if (now.get(Calendar.YEAR) == calendarView.curYear &&
                    (now.get(Calendar.MONTH) + 1) == calendarView.curMonth &&
                    now.get(Calendar.DAY_OF_MONTH) == calendarView.curDay) {
                signedToday = true
                todaySignInTime = record.signinTime
            }
            val c =  createCalendar(now.get(Calendar.YEAR), (now.get(Calendar.MONTH) + 1), now.get(Calendar.DAY_OF_MONTH))
            map[c.toString()] = c
        }

        sortList.sortedBy { it.signinTime  }

        // With the earliest record in November of year Y, minMonth becomes 11 and minYear Y, so
        // changeMonth can page back to it.
        now.time = Date(sortList[0].signinTime)
        minMonth = now.get(Calendar.MONTH) + 1
        minYear = now.get(Calendar.YEAR)
    }

    /**
     * Sets only year, month and day, which is enough for toString() to give one key per day in
     * map.
     */
    fun createCalendar(year: Int, month: Int, day: Int): com.haibin.calendarview.Calendar {
        val c = com.haibin.calendarview.Calendar()
        c.year = year
        c.month = month
        c.day = day
        return c
    }

    /**
     * The progress dialog is dismissed before any check, so it also closes on a null or failed
     * response; an empty record list leaves counters and button as laid out.
     */
    private fun loadSignData() {
        getIBaseActivity().showPGDialog("")
        doAsync {
            val response = SignInManager.getInstance().getSingleSignDataFromServer(groupName, user.getName())
            uiThread {
                getIBaseActivity().dismissPGDialog()
                if (response == null) {
                    Log.d(TAG, "response is null")
                    return@uiThread
                }
                if (response.result.returnCode != 0) {
                    getIBaseActivity().showToast(response.result.description)
                    return@uiThread
                }
                if (!response.recordList.isNullOrEmpty()) {
                    fillRecords(response.recordList)

                    // Continuous and cumulative counts come from the server; the current-month
                    // count is computed by fillRecords.
                    sign_continu.text  = response.continuousSigninCount.toString()
                    sign_cumulative.text = response.allSigninCount.toString()
                    calendarView.setSchemeDate(map)
                    sign_current.text =  monthSignCount.toString()
                    if (!isSelf || from) {
                        return@uiThread //不是本人不做签到处理，从上一页跳过来的也不显示签到按钮
                    }
                    // Signed in today: grey disabled button plus the hour and minute of today's
                    // latest record.
                    if (signedToday) {
                        signBtn.isEnabled = false
                        signBtn.setTextColor(ContextCompat.getColor(this@SignDetailActivity, R.color.black_33))
                        signBtn.setBackgroundResource(R.drawable.btn_gray_rectangle_sign)//已签到
                        signBtn.text = ResourceUtils.getString(context, R.string.group_sign_in_today)
                        val signInTime =DateUtils.getHM(todaySignInTime)
                        sign_time.text = ResourceUtils.getString(context, R.string.sign_detail_time, signInTime)
                        ViewUtils.visible(sign_time)
                    } else {
                        signBtn.isEnabled = true
                        signBtn.setTextColor(ContextCompat.getColor(this@SignDetailActivity, R.color.white))
                        signBtn.setBackgroundResource(R.drawable.btn_positive_selector)
                        ViewUtils.gone(sign_time)
                    }
                }
            }
        }
    }


    /**
     * Must run before loadSignData, since it creates map and sets from.
     */
    private fun initData() {
        tv_title_back.setOnClickListener {
            finish()
        }
        GlideImageManager.getInstance().displayUserAvatar(user, head_user_calendar)
        user_name.text = user.getNickName()
        user_number.text = user.getAkeyId()


        // With swiping off, the month view moves only through changeMonth's scrollToPre and
        // scrollToNext, keeping curYear and curMonth in step with it.
        calendarView.setMonthViewScrollable(false)
        curYear = calendarView.curYear
        curMonth = calendarView.curMonth

        minYear = calendarView.curYear
        minMonth = calendarView.curMonth

        // getMonthAbbreviation takes a 0-based index, so month 3 is passed as 2.
        calendar_time_text.text  = if (BinaryUtils.common.getLanguage() =="en") DateUtils.getMonthAbbreviation(curMonth - 1) + "," + curYear
        else ResourceUtils.getString(context, R.string.sign_detail_date, calendarView.curYear, calendarView.curMonth)

        calendar_last_month.setOnClickListener {
            changeMonth(-1)
        }

        calendar_next_month.setOnClickListener {
            changeMonth(1)
        }
        signBtn.setOnClickListener {
            signIn(groupName, false)
        }

        //最新的日历数据
        map = HashMap()
        // map is already created before this early finish.
        val g = GroupManager.getInstance().getGroupBySimpleName(groupName)
        if (g == null) {
            finish()
            Log.d(TAG, "group is null  finished")
            return
        }

        rank.setOnClickListener {
            val intent = Intent(this@SignDetailActivity, SignRankListActivity::class.java)
            intent.putExtra("aim_group", g.name)
            // The rank list gets this class's hashCode as "from"; the check further down detects a
            // visit from the rank list by comparing with SignRankListActivity's hashCode.
            intent.putExtra("from", SignDetailActivity::class.hashCode())
            startActivity(intent)
        }

        // 0(未公开排名且当前用户不是群主) 1(公开排名或当前用户为群主)
        val rankVisibility = if (!g.isPublicOfSign() && !g.isOwner(UserManager.getInstance().getUserMe().getJID())) 0 else 1
        // Rank entry is shown when ranking is public or the current user owns the group.
        if (rankVisibility == 1) {
            ViewUtils.visible(rank)
        } else if (rankVisibility == 0) {
            ViewUtils.gone(rank)
        }

        // Opened from the rank list: show the id and hide the rank entry and sign controls, even
        // for the current user.
        from = intent.getIntExtra("from", 0) == SignRankListActivity::class.hashCode()
        if(from) {
            ViewUtils.gone(this.rank)
            ViewUtils.visible(one)
            ViewUtils.visible(user_number)
            ViewUtils.gone(signBtn)
            ViewUtils.gone(sign_time)
        } else {
            ViewUtils.gone(one)
            ViewUtils.gone(user_number)
            ViewUtils.visible(signBtn)
        }


    }

    /**
     * i is -1 or 1; months wrap across years, e.g. month 1 with i = -1 gives month 12 of the
     * previous year.
     */
    private fun changeMonth(i: Int) {
        var nextMonth = curMonth + i
        var nextYear = curYear

        if (nextMonth > 12) {
            nextYear += 1
            nextMonth = 1
        } else if (nextMonth <= 0) {
            nextYear -= 1
            nextMonth = 12
        }

        Log.d(TAG, "to month: $nextMonth  to  year: $nextYear" + "\n  minYear: $minYear  minMonth: $minMonth")


        // 年月一起比较，跨年时也能在最早签到月份和当前月份之间切换
        val target = nextYear * 12 + nextMonth
        // Year and month fold into one number so the bounds hold across years: min month 11 of
        // year Y gives Y*12+11, and month 12 of Y passes as Y*12+12.
        if (target < minYear * 12 + minMonth || target > calendarView.curYear * 12 + calendarView.curMonth) return
        calendar_time_text.text  = if (BinaryUtils.common.getLanguage() =="en") DateUtils.getMonthAbbreviation(nextMonth - 1) + "," + nextYear
        else  ResourceUtils.getString(context, R.string.sign_detail_date, nextYear, nextMonth)

        // The view scrolls and the state changes only after the bounds check, so a refused step
        // leaves both as they were.
        if (i < 0) calendarView.scrollToPre() else calendarView.scrollToNext()
        curMonth = nextMonth
        curYear = nextYear
    }

    /**
     * isOpen is passed through to SignInManager; the sign button always passes false.
     */
    private fun signIn(groupName: String, isOpen: Boolean) {
        doAsync {
            val response = SignInManager.getInstance().signIn(groupName, isOpen)

            if(response == null) {
                this@SignDetailActivity.getIBaseActivity().showToast(ResourceUtils.getString(this@SignDetailActivity.getIBaseActivity().getContext(), R.string.group_sign_in_failed))
                return@doAsync
            }
            uiThread {
                if (response.result.returnCode == 0) {
                    this@SignDetailActivity.getIBaseActivity().showToast(ResourceUtils.getString(this@SignDetailActivity.getIBaseActivity().getContext(), R.string.group_sign_in_success))

                    //展示当天的签到
                    val c = createCalendar(calendarView.curYear, calendarView.curMonth, calendarView.curDay)
                    // Adds today's marker directly instead of reloading the records.
                    map[c.toString()] = c
                    calendarView.setSchemeDate(map)
                    signBtn.isEnabled = false
                    signBtn.setTextColor(ContextCompat.getColor(this@SignDetailActivity, R.color.black_33))
                    signBtn.setBackgroundResource(R.drawable.btn_gray_rectangle_sign)
                    signBtn.text = ResourceUtils.getString(context, R.string.group_sign_in_today)

                    ViewUtils.visible(sign_time)
                    // signTimes[1] is the text after the first space of the formatted date, shown
                    // in the sign_detail_time string.
                    val signTime = DateUtils.getDate(response.signinTime ,ResourceUtils.getString(context, R.string.yyyy_mm_dd_hh_mm))
                    val signTimes = signTime.split(" ")
                    sign_time.text = ResourceUtils.getString(context, R.string.sign_detail_time, signTimes[1])

                    // Counters are raised from their shown values, not fetched again.
                    incrementCount(sign_continu)
                    incrementCount(sign_current)
                    incrementCount(sign_cumulative)
                } else {
                   this@SignDetailActivity.getIBaseActivity().showToast(response.result.description)
                }
            }
        }
    }

    /**
     * The text must parse as an Int, or toInt throws NumberFormatException; "4" becomes "5".
     */
    fun incrementCount(textView: TextView) {
        var count = textView.text.toString().toInt()
        textView.text = (++count).toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_detail)
        val name = intent.getStringExtra("name")
        groupName = intent.getStringExtra("groupName") ?: ""
        // An unknown name falls back to an empty User, so the lateinit field is always set before
        // initData.
        user = UserManager.getInstance().getUserInfoByName(name) ?: User()
        // Only the current user's own page can show the sign button; loadSignData returns early
        // for others.
        isSelf = UserManager.getInstance().isUserMebyJID(user.getJID())
        initData()
        loadSignData()
    }
}
