/*
 * Lists the devices trusted for this account. Each resume shows a progress dialog and requests the
 * list on an IO thread. On the main thread, the reply either rebuilds the shared list, sorts it
 * and refreshes the adapter, or closes the screen on a nonzero return code. A stream error only
 * dismisses the dialog and logs. Tapping a row reads its tag as an index into the same list and
 * opens a detail screen with that device bean.
 */
package app.im

import app.ui.adapter.DeviceListAdapter
import ak.im.module.DeviceBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.SlideBaseActivity
import ak.im.ui.activity.context
import im.ui.view.CustomTextView
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Garderex
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class NewManageOnlineDeviceActivity : SlideBaseActivity() {

    /**
     * Created in onCreate, so it stays null until then, and the safe calls skip the refresh before
     * it exists.
     */
    var deviceListAdapter: DeviceListAdapter? = null

    /**
     * Holds the pending request, so onDestroy can dispose it before a late reply reaches a
     * destroyed activity.
     */
    private val disposables = CompositeDisposable()

    companion object {
        // Lives in the companion, so it is shared by every instance and outlives each one. The
        // adapter is built over it, and row taps index into it through arrayList.
        private val deviceList = arrayListOf<DeviceBean>()
        val arrayList get() = deviceList

        // Runs on the main thread. It always dismisses the progress dialog first, then replaces
        // the list contents in place.
        private fun handleDeviceListResponse(activity: NewManageOnlineDeviceActivity, response: Garderex.DeviceAuthListResponse) {
            activity.iBaseActivity.dismissPGDialog()
            if (response.result.returnCode == 0) {
                deviceList.clear()
                for (info in response.authDeviceListList) {
                    // Untrusted devices are skipped by comparing the enum names, so only main and
                    // other trusted devices appear.
                    if (info.authDeviceType.name == Garderex.AuthDeviceType.UnTrustDevice.name) {
                        continue
                    }
                    // The master flag is true only for MainTrustDevice.
                    deviceList.add(
                        DeviceBean(
                            info.devicename,
                            info.currentlogintime,
                            info.ip,
                            info.authDeviceType == Garderex.AuthDeviceType.MainTrustDevice,
                            info.appversion,
                            info.isOnline,
                            info.deviceid
                        )
                    )
                }
                // Master device first, then the most recent login first
                deviceList.sortWith { a, b ->
                    when {
                        // A non-master row sorts after a master row; otherwise the later login time
                        // sorts first. For example, non-master times 100 and 200 put 200
                        // first.
                        a.isMaster != b.isMaster -> if (a.isMaster) -1 else 1
                        else -> b.time.compareTo(a.time)
                    }
                }
                // Tells the adapter the whole list changed, since the rows were cleared and
                // rebuilt.
                activity.deviceListAdapter?.notifyDataSetChanged()
            } else {
                Log.i(
                    "NewManageOnlineDeviceActivity",
                    "get device list is failed,reason is ${response.result.description}"
                )
                // A nonzero return code closes the screen after logging the server description.
                activity.finish()
            }
        }

        // On a stream error the screen stays open, still showing whatever the shared list held
        // before.
        private fun handleDeviceListError(activity: NewManageOnlineDeviceActivity, e: Throwable) {
            activity.iBaseActivity.dismissPGDialog()
            e.printStackTrace()
            Log.e("NewManageOnlineDeviceActivity", "get device list error,reason is ${e.message}")
        }

        private fun onBackClicked(activity: NewManageOnlineDeviceActivity, view: View) {
            activity.finish()
        }
    }

    /**
     * The returned subscription is kept in disposables, so it can be cleared when the activity is
     * destroyed.
     */
    @SuppressLint("CheckResult")
    fun getDeviceList() {
        disposables.add(AppConfigManager.getInstance().deviceList
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response -> handleDeviceListResponse(this, response) },
                { e -> handleDeviceListError(this, e) }
            ))
    }

    /**
     * Clearing before super disposes any request still in flight.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_manage_online_device)
        deviceListAdapter = DeviceListAdapter(this, deviceList)
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@NewManageOnlineDeviceActivity)
            adapter = this@NewManageOnlineDeviceActivity.deviceListAdapter
        }
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener { onBackClicked(this, it) }
        deviceListAdapter?.setOnItemClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each row's tag holds its position. A missing tag throws, and a non-Int tag fails
                // the cast below.
                val key = v?.getTag() ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Int")
                // Relies on the tag position matching the sorted order of the shared list.
                val deviceBean = arrayList[key as Int]
                val intent = Intent(this@NewManageOnlineDeviceActivity, DeviceDetailActivity::class.java)
                intent.putExtra("deviceBean", deviceBean)
                startActivity(intent)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the detail screen reloads and re-sorts the
        // list.
        iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.please_wait))
        getDeviceList()
    }
}
