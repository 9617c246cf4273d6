/*
 * Lists the members of the current conference call and lets the user mute all of them. init takes
 * the call from VoIpManager, preferring getmCurrentCall over currentThreeTeeCall, builds the
 * adapter from that call's member list and registers with EventBus. onDestroy unregisters.
 * Call-status events redraw the list, and a kick event for the call shown here closes the screen.
 */
package org.pjsip.pjsua2.app

import app.im.R
import ak.im.ui.activity.SwipeBackActivity
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.ToastEvents
import views.ViewUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SipConferenceManageActivity : SwipeBackActivity() {
    private var mAdapter: SipConfManageAdapter? = null
    private var mBackTxtBtn: TextView? = null
    private var mRecylerView: RecyclerView? = null


    private fun init() {
        mBackTxtBtn = findViewById<View>(R.id.tv_title_back) as TextView
        mBackTxtBtn?.setOnClickListener { finish() }
        mRecylerView = findViewById<View>(R.id.conference_member) as RecyclerView
        mRecylerView?.layoutManager = LinearLayoutManager(this)
        // If neither call exists, the screen closes before the adapter and the EventBus
        // registration are set up.
        val call = VoIpManager.getInstance().getmCurrentCall()
        val currentCall = VoIpManager.getInstance().currentThreeTeeCall
        if (call == null && currentCall == null) {
            Log.w(TAG, "current call is null")
            finish()
            return
        }

        val tmpAdapter: SipConfManageAdapter
        if (call != null) {
            mBackTxtBtn?.setText(ResourceUtils.getString(context, R.string.audio_conf))
            tmpAdapter = SipConfManageAdapter(this, call.callees, call.isVideo)
        } else {
            // For a currentThreeTeeCall the adapter always gets true as its video flag.
            tmpAdapter = SipConfManageAdapter(this, currentCall?.list, true)
        }
        mAdapter = tmpAdapter
        mRecylerView?.adapter = tmpAdapter
        EventBus.getDefault().register(this)

        if (call != null) {
            ViewUtils.visible(findViewById(R.id.tv_mute_all))
            // Mute-all turns off audio output for each member who is not the caller and is in the
            // room. It sends each new state to VoIpManager and counts the members. The toast text
            // depends on whether the count is above zero.
            findViewById<View>(R.id.tv_mute_all).setOnClickListener {
                var hasMuted = 0
                for(p in call.callees) {
                    if (!p.isCaller && p.isInRoom) {
                        p.setOutAudio(false)
                        VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(p.name,p.isOutAudio)
                        ++hasMuted
                    }
                }
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                        StringUtils.getStrByResId(if (hasMuted>0) R.string.mute_all_members else R.string.no_members_to_be_muted)))
                mAdapter!!.notifyDataSetChanged()
            }
        } else {
            ViewUtils.invisible(findViewById(R.id.tv_mute_all))
        }
    }




    /**
     * Runs on every resume: it shows the conference view, hides the placeholder view and redraws
     * the list.
     */
    private fun refreshView() {
        ViewUtils.visible(findViewById(R.id.sip_conf_view))
        ViewUtils.gone(findViewById(R.id.conf_gone_view))
        mAdapter?.notifyDataSetChanged()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup, including one from init, is printed and swallowed, and the
        // activity is not finished here.
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_video_reference_manage_layout)
            init()
        }catch (t : Exception) {
            t.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(data: ThreeTeeCallStatusChanged) {
        mAdapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        refreshView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AKSipCallEvent) {
        // Unlike init, this prefers the three-way call. Its roomId becomes the id to match, or
        // else the current call's akeyCallId. With neither call, the screen closes.
        val threeTeeCall = VoIpManager.getInstance().currentThreeTeeCall
        val mCurrentCall = VoIpManager.getInstance().getmCurrentCall()
        var cid: String? = null
        if (threeTeeCall != null) {
            cid = threeTeeCall.roomId
        } else if (mCurrentCall != null){
            cid = mCurrentCall.akeyCallId
        }else{
            Log.w(TAG, "illegal state after receive a sip event")
            finish()
            return
        }
        Log.i(TAG, "we recv one event,check fk source:" + event.eventSource)
        when (event.type) {
            // kicked out of the call
            3 -> {
                Log.w(TAG, "receive kicked msg,hangup")
                // Type 3 closes the screen only when the event's callId matches that id. A kick
                // for another call is logged and ignored.
                if (cid == event.callId) {
                    finish()
                }
            }
             else -> {
                 Log.i(TAG,"recv call event:"+event.type+","+mAdapter)
                 mAdapter?.notifyDataSetChanged()
             }
        }
    }

    companion object {
        private val TAG = "SipReferenceManageActivity"
    }
}
