/*
 * Lets the user switch a personal night lock on or off and pick its daily start and end time.
 * Turning the switch on may first require a security-code check. It then opens a full-window
 * picker with four wheels: start hour, start minute, end hour and end minute. Confirming checks
 * the range and passes "HH:mm-HH:mm" to the hosting ActivityHost through changeNightData.
 * refreshData re-reads the stored global and user night-lock data to reset the switch, the shown
 * range and the time row, and it closes the fragment whenever a global lock is active.
 */
package app.blocklist

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.BiometricSettings
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.IBaseActivityProvider
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.event.ToastEvents
import app.resources.DensityUtil
import app.util.TimeRangeFormatter
import com.alibaba.fastjson.JSON
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.view.WheelView
import com.kyleduo.switchbutton.SwitchButton
import views.ViewUtils
import host.ActivityHost
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat

class SleepTimeFragment : LazyBaseFragment() {

    companion object

    /**
     * These views are looked up only after the view stub is inflated, so they stay null until
     * then, and every use goes through a null-safe call.
     */
    var recyclerView: RecyclerView? = null
    var timeTxt: TextView? = null
    var clockBtn: SwitchButton? = null
    var timeLayout: View? = null

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_user_work_lock
    }

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        view?.run {
            findViewById<ImageView>(R.id.back)?.setOnClickListener {
                closeSelf()
            }
        }

        timeLayout = view?.findViewById(R.id.layout_sleep_time)
        timeLayout?.setOnClickListener {
            showTimePickerDialog()
        }

        timeTxt = view?.findViewById(R.id.txt_sleep_time)
        clockBtn = view?.findViewById(R.id.btn_time)
        // Resets made in code use setCheckedImmediatelyNoEvent, so this listener only runs on the
        // user's own toggles and never re-enters itself to save again or reopen the picker.
        clockBtn?.setOnCheckedChangeListener { _, _ ->

            clockBtn?.run {
                if (isChecked) {
                    //如果是开启做是否需要验证操作。
                    if (!BiometricSettings.getInstance().isUserSecurityCodeSwitch && AppConfigManager.getInstance().supportSecurityCode()) {
                        GardeRexUtils.showSecurityCodeDialog(activity, 1) { isVerified ->
                            Log.debug(TAG, "invoke false")
                            (activity as IBaseActivityProvider).iBaseActivity.dismissPGDialog()
                            if (isVerified) {
                                ViewUtils.visible(timeLayout)
                                showTimePickerDialog()
                            } else {
                                // A failed check turns the switch back off without firing the
                                // listener, so nothing is saved; the lambda hands isVerified back
                                // to the dialog.
                                clockBtn?.setCheckedImmediatelyNoEvent(false)
                            }
                            isVerified
                        }
                    } else {
                        ViewUtils.visible(timeLayout)
                        showTimePickerDialog()
                    }
                } else {
                    // Turning off saves at once with an empty range, with no picker and no check.
                    saveNightLock(false, "")
                }
            } ?: Log.i(TAG, "clockBtn is null")

        }

        // The title gets new layout params: aligned to the start, centered vertically, and inset
        // 50dp from the start edge.
        view?.findViewById<TextView>(R.id.txt_title)?.run {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_START)
                addRule(RelativeLayout.CENTER_VERTICAL)
                marginStart = DensityUtil.dipToPx(context, 50f)
            }
        }
        // Runs last so that the switch, the range text and the time row start from stored data.
        refreshData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showTimePickerDialog() {
        val userNightView = activity as ActivityHost
        val iBase = userNightView.iBase

        // The picker is inflated without a parent and shown as a full-window dialog before its
        // wheels are wired up.
        val pickerRoot = layoutInflater.inflate(R.layout.date_pick_view_block, null)
        iBase.showFullWindowDialog(pickerRoot)

        val datePickerView = pickerRoot as ViewGroup

        var hour0To23: ArrayList<String> = arrayListOf()
        repeat(24) {
            hour0To23.add(it.toString())
        }

        // Minutes are zero-padded (7 → "07") and hours are not, but in both lists the index equals
        // the numeric value, which is what setting currentItem to a parsed hour or minute relies
        // on.
        var minute0To59: ArrayList<String> = arrayListOf()
        repeat(60) {
            it.takeIf { it < 10 }?.run {
                minute0To59.add("0$it")
            } ?: minute0To59.add(it.toString())
        }

        val adapter1 = createAdapter(hour0To23)
        val adapter2 = createAdapter(minute0To59)

        // These defaults, 23:00 to 08:00, are used when the shown range text is empty or cannot be
        // parsed.
        var startHour = 23
        var startMinute = 0

        var endHour = 8
        var endMinute = 0

        val startTimeString = timeTxt?.text.toString()
        if (startTimeString.isEmpty()) {

        } else {
            // Expects "HH:mm-HH:mm". For example, "22:30-07:15" gives start 22 and 30 and end 7
            // and 15. Any exception is caught and printed; values parsed before the failure keep
            // their new value and the rest keep the defaults.
            try {
                val rangeParts = startTimeString.split("-")
                val partOne = rangeParts[0].split(":")
                val partTwo = rangeParts[1].split(":")

                startHour = Integer.parseInt(partOne[0])
                startMinute = Integer.parseInt(partOne[1])

                endHour = Integer.parseInt(partTwo[0])
                endMinute = Integer.parseInt(partTwo[1])
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }


        // Pads single digits, so 8 becomes "08" and 23 stays "23"; the same expression is used in
        // all four selection handlers.
        val startTimeText = "${startHour.takeIf { it >= 10 } ?: "0$startHour"}:${startMinute.takeIf { it >= 10 } ?: "0$startMinute"}"
        val endTimeText = "${endHour.takeIf { it >= 10 } ?: "0$endHour"}:${endMinute.takeIf { it >= 10 } ?: "0$endMinute"}"

        val txtStartTime = datePickerView.findViewById<TextView>(R.id.txt_start_time)
        val txtEndTime = datePickerView.findViewById<TextView>(R.id.txt_end_time)
        val startTimeBackground = datePickerView.findViewById<View>(R.id.layout_timepicker_start)
        val endTimeBackground = datePickerView.findViewById<View>(R.id.layout_timepicker_end)

        txtStartTime.text = startTimeText
        txtEndTime.text = endTimeText

        val wheelView = datePickerView.findViewById<WheelView>(R.id.w1)
        // The start and end wheels share one read-only adapter per unit; each wheel keeps its own
        // current item.
        wheelView.adapter = adapter1
        wheelView.currentItem = startHour
        wheelView.setItemsVisible(7) // 设置显示的数据个数
        wheelView.setLineSpacingMultiplier(2.4f) // 设置line的间距和厚度
        wheelView.setTextColorCenter(ContextCompat.getColor(datePickerView.context, R.color.time_picker_center_green))

        val wheelView2 = datePickerView.findViewById<WheelView>(R.id.w2)
        wheelView2.setItemsVisible(7) // 设置显示的数据个数
        wheelView2.setLineSpacingMultiplier(2.4f) // 设置line的间距和厚度
        wheelView2.adapter = adapter2
        wheelView2.currentItem = startMinute
        wheelView2.setTextColorCenter(ContextCompat.getColor(datePickerView.context, R.color.time_picker_center_green))

        val wheelViewEnd = datePickerView.findViewById<WheelView>(R.id.w1_end)
        wheelViewEnd.adapter = adapter1
        wheelViewEnd.currentItem = endHour
        wheelViewEnd.setItemsVisible(7) // 设置显示的数据个数
        wheelViewEnd.setLineSpacingMultiplier(2.4f) // 设置line的间距和厚度

        val wheelView2End = datePickerView.findViewById<WheelView>(R.id.w2_end)
        wheelView2End.setItemsVisible(7) // 设置显示的数据个数
        wheelView2End.setLineSpacingMultiplier(2.4f) // 设置line的间距和厚度
        wheelView2End.adapter = adapter2
        wheelView2End.currentItem = endMinute

        // Each handler rebuilds its label from the current items of both its hour and minute
        // wheels, so changing either wheel updates the full "HH:mm" text.
        wheelView.setOnItemSelectedListener {
            onStartHourSelected(wheelView, wheelView2, txtStartTime, it)
        }

        wheelView2.setOnItemSelectedListener {
            onStartMinuteSelected(wheelView, wheelView2, txtStartTime, it)
        }

        wheelViewEnd.setOnItemSelectedListener {
            onEndHourSelected(wheelViewEnd, wheelView2End, txtEndTime, it)
        }

        wheelView2End.setOnItemSelectedListener {
            onEndMinuteSelected(wheelViewEnd, wheelView2End, txtEndTime, it)
        }

        datePickerView.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            onCancelClicked(iBase, this, it)
        }

        datePickerView.findViewById<View>(R.id.btn_start_time).setOnClickListener {
            showStartLayout(startTimeBackground, endTimeBackground, it)
        }

        datePickerView.findViewById<View>(R.id.btn_end_time).setOnClickListener {
            showEndLayout(startTimeBackground, endTimeBackground, it)
        }

        datePickerView.findViewById<View>(R.id.btn_sure).setOnClickListener {
            onSureClicked(txtStartTime, txtEndTime, this, iBase, it)
        }
    }

    /**
     * Closes without saving and calls refreshData, which sets the switch back to the stored state,
     * so a switch that was turned on and then cancelled falls back to off unless a lock is stored.
     */
    private fun onCancelClicked(iBase: IBaseActivity, fragment: SleepTimeFragment, it: View) {
        iBase.dismissFullWindowDialog()
        fragment.refreshData()
    }

    /**
     * The start and end backgrounds are exclusive: showing one hides the other.
     */
    private fun showStartLayout(startTimeBackground: View, endTimeBackground: View, it: View) {
        ViewUtils.visible(startTimeBackground)
        ViewUtils.gone(endTimeBackground)
    }

    private fun showEndLayout(startTimeBackground: View, endTimeBackground: View, it: View) {
        ViewUtils.gone(startTimeBackground)
        ViewUtils.visible(endTimeBackground)
    }

    /**
     * Validates the labels, not the wheels. If either label is empty, nothing happens. A valid
     * range closes the dialog and saves, for example, "23:00-08:00"; an invalid one keeps the
     * dialog open and posts a toast.
     */
    private fun onSureClicked(txtStartTime: TextView, txtEndTime: TextView, fragment: SleepTimeFragment, iBase: IBaseActivity, it: View) {
        val startTime = txtStartTime.text.toString()
        val endTime = txtEndTime.text.toString()

        if (startTime.isEmpty() || endTime.isEmpty()) {
            return
        }

        if (isValidRange(startTime, endTime)) {
            iBase.dismissFullWindowDialog()
            fragment.saveNightLock(true, "$startTime-$endTime")
        } else {
            fragment.postToast(ResourceUtils.getString(fragment.context, R.string.lng_nicklock_setting_timepicker_error_alert))
        }
    }

    /**
     * The index argument is not used; the values come from the wheels' currentItem.
     */
    private fun onStartHourSelected(wheelView: WheelView, wheelView2: WheelView, txtStartTime: TextView, index: Int) {
        val hour = wheelView.currentItem
        val minute = wheelView2.currentItem

        val time = "${hour.takeIf { hour >= 10 } ?: "0$hour"}:${minute.takeIf { minute >= 10 } ?: "0$minute"}"
        txtStartTime.text = time
    }

    private fun onStartMinuteSelected(wheelView: WheelView, wheelView2: WheelView, txtStartTime: TextView, index: Int) {
        val hour = wheelView.currentItem
        val minute = wheelView2.currentItem

        val time = "${hour.takeIf { hour >= 10 } ?: "0$hour"}:${minute.takeIf { minute >= 10 } ?: "0$minute"}"
        txtStartTime.text = time
    }

    private fun onEndHourSelected(wheelView: WheelView, wheelView2: WheelView, txtEndTime: TextView, index: Int) {
        val hour = wheelView.currentItem
        val minute = wheelView2.currentItem

        val time = "${hour.takeIf { hour >= 10 } ?: "0$hour"}:${minute.takeIf { minute >= 10 } ?: "0$minute"}"
        txtEndTime.text = time
    }

    private fun onEndMinuteSelected(wheelView: WheelView, wheelView2: WheelView, txtEndTime: TextView, index: Int) {
        val hour = wheelView.currentItem
        val minute = wheelView2.currentItem

        val time = "${hour.takeIf { hour >= 10 } ?: "0$hour"}:${minute.takeIf { minute >= 10 } ?: "0$minute"}"
        txtEndTime.text = time
    }

    /**
     * Wraps a list of labels so that a wheel shows them in order.
     */
    private fun createAdapter(numbers: ArrayList<String>): WheelAdapter<String> {
        return SimpleWheelAdapter(numbers)
    }

    // The end may lie on the next day; the range must be non-empty and at most 23 hours long.
    private fun isValidRange(start: String, end: String): Boolean {
        var startParts = start.split(":")
        var endParts = end.split(":")

        // Both values must be "H:m" strings of integers; these parses throw otherwise, and nothing
        // here catches that.
        val startHour = Integer.parseInt(startParts[0])
        val startMinute = Integer.parseInt(startParts[1])
        val endHour = Integer.parseInt(endParts[0])
        val endMinute = Integer.parseInt(endParts[1])

        // Only the hours are compared, so an end with the same hour but an earlier minute stays on
        // the same day. For example, 08:30-08:10 gives end 490 and start 510, which is rejected.
        var convertedStartHour = if(endHour < startHour) {
            endHour + 24
        } else {
            endHour
        }

        // Worked example, 23:00-08:00: end hour 8 < 23 becomes 32, start = 1380, end = 1920, diff
        // = 540, which is valid.
        val startInMinutes = (startHour * 60) + startMinute
        val endInMinutes = (convertedStartHour * 60) + endMinute

        val diff = endInMinutes - startInMinutes

        return if(startInMinutes >= endInMinutes) {
            false
        } else if(diff > 1380) {
            false
        } else {
            true
        }
    }

    private fun closeSelf() {
        (activity as ActivityHost).closeFragment(this)
    }


    /**
     * Forwards the change to the host. When turning off, it then resets the switch from
     * UserManager's stored type, so the switch shows whatever the stored data holds after
     * changeNightData returns.
     */
    private fun saveNightLock(isOpen: Boolean, timeRange: String) {
        (activity as ActivityHost).changeNightData(timeRange, isOpen)
        if(!isOpen) {
            val isUserOpened = UserManager.getInstance().userNightLockData.type != 0
            clockBtn?.setCheckedImmediatelyNoEvent(isUserOpened)
        }
    }


    /**
     * A global night lock (type not 0) takes priority: the fragment closes itself and shows no
     * user settings.
     */
    fun refreshData() {
        if(AppConfigManager.getInstance().globalNightLockData.type != 0) {
            closeSelf()
            return
        }

        val userData = UserManager.getInstance().userNightLockData
        val isOpened = userData.type != 0
        // Sets the switch without firing its listener, so a refresh never saves anything or opens
        // the picker.
        clockBtn?.setCheckedImmediatelyNoEvent(isOpened)
        Log.debug(TAG, "userData is ${JSON.toJSONString(userData)}")
        // This text is what showTimePickerDialog later splits to preset its wheels.
        timeTxt?.text = TimeRangeFormatter.convertTimeRange(userData.tz, userData.time)
        if(isOpened) {
            ViewUtils.visible(timeLayout)
        } else {
            ViewUtils.gone(timeLayout)
        }

    }

    private class SimpleWheelAdapter(private val list: ArrayList<String>) : WheelAdapter<String> {

        override fun getItem(index: Int): String {
            return list[index]
        }

        override fun getItemsCount(): Int {
            return list.size
        }

        /**
         * Returns -1 when the item is not in the list, as List.indexOf does.
         */
        override fun indexOf(obj: String?): Int {
            return list.indexOf(obj)
        }

    }

    /**
     * The toast is sent as an event over the event bus rather than shown directly.
     */
    private fun postToast(string: String) {
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(string))
    }
}
