/*
 * Lets the user edit how many days a group's messages are stored and saves the value to the
 * server. onCreate looks up the group by the simple name passed in the
 * "group_info_storage_day_type" extra and finishes if the name or group is missing. It then shows
 * the current day count and a tip when storageDaySetType is 0. Save checks the input, shows a
 * progress dialog and sends two key/value pairs through GroupManager. The dialog is dismissed on
 * every outcome, and the screen closes only on a "success" reply.
 */
package ak.im.ui.activity

import android.os.Bundle
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import app.event.ToastEvents
import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GroupManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import views.gone
import views.visible
import im.ui.view.CustomTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SetGroupStorageDayActivity : SwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_set_storage_day)
        doNotRefreshTitle = false
        val name = intent.getStringExtra("group_info_storage_day_type")
        if (name.isNullOrEmpty()) {
            Log.d(TAG, "name is null ,finish")
            finish()
            return
        }
        val group = GroupManager.getInstance().getGroupBySimpleName(name)
        if (group == null) {
            Log.d(TAG, "group is null ,finish:$name")
            finish()
            return
        }
        val days = group.groupMessageStoreDay
        // A negative stored count is shown as an empty field; an empty field is sent back as "-1"
        // below, so the two map onto each other.
        findViewById<EditText>(R.id.day_text).setText(if (days >= 0) days.toString() else "")
        if (group.storageDaySetType == 0){
            findViewById<CustomTextView>(R.id.tips_txt).visible()
        }else{
            findViewById<CustomTextView>(R.id.tips_txt).gone()
        }
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<CustomTextView>(R.id.save_btn).setOnClickListener {
            // In off-server mode a dialog is shown and nothing is sent.
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(this)
                return@setOnClickListener
            }
            iBaseActivity.showPGDialog(ResourceUtils.getString(this, R.string.waiting))
            // Keys and values pair by index: the storage day type is set to "1" and the store day
            // to the entered text.
            val keys = arrayOf("group_info_storage_day_type",
                    "group_message_store_day")
            val str = findViewById<EditText>(R.id.day_text).text.toString()
            // Non-numeric text gives null and passes this check; only numbers above 32767 are
            // rejected, e.g. "40000" shows the invalid-days toast.
            val newDay = str.toIntOrNull()
            if (newDay!=null && newDay>32767){
                iBaseActivity.dismissPGDialog()
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(this,
                        R.string.lng_group_message_storage_days_edit_invalid)))
                return@setOnClickListener
            }
            val values = arrayOf("1",
                    if (str.isEmpty()) "-1" else str)
            // The update runs on io, its result is delivered on the main thread, and it is
            // disposed with the activity lifecycle.
            GroupManager.getInstance().updateGroupInfoToServerWithRx(group, keys, values)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(bindAutoDispose())
                    .subscribe({
                        iBaseActivity.dismissPGDialog()
                        // Only the exact string "success" counts; any other reply text becomes the
                        // toast, and a null reply falls back to modify_failed.
                        if (it != null && "success" == it) {
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(this,
                                    R.string.modify_success)))
                            finish()
                        } else
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(it
                                    ?: ResourceUtils.getString(this,
                                            R.string.modify_failed)))
                    }, {
                        // On error the failure toast is shown and the dialog is dismissed, but the
                        // screen stays open.
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(this,
                                R.string.modify_failed)))
                        iBaseActivity.dismissPGDialog()
                    })
        }
    }

    companion object {
        private const val TAG = "SetGroupStorageDayActivity"
    }
}
