/*
 * Backs a contact detail screen that resolves the contact's User once at construction. It toggles
 * that contact's push status and shares the contact as a card message. switchRecvMessage first
 * writes the switch state into mUser. UpdateRecvSwitchTask then sends a PushStatusStanza over the
 * XMPP connection off the main thread and waits for the matching reply. onPostExecute either
 * persists the new status through UserManager or rolls both the switch and mUser back.
 */
package app.presenter.impl

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.text.TextUtils
import app.im.R
import ak.im.module.ChatMessage
import ak.im.module.User
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlobalValueProvider
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.SyncManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.smack.PushStatusStanza
import com.alibaba.fastjson.JSONObject
import presenter.IMoreUserInfoPresenter
import view.IMoreUserInfoView
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.filter.StanzaIdFilter
import display.DisplayNameUtil

class MoreUserInfoPresenter(val mJid: String, val iVew: IMoreUserInfoView) : IMoreUserInfoPresenter {
    /**
     * Null when the contact lookup in init finds nothing; the push-status model updates are then
     * skipped.
     */
    var mUser: User? = null

    override fun switchRecvMessage() {
        if (mUser != null) {
            // The switch value is written into the model before the request so the task sends the
            // matching stanza; onPostExecute undoes it if the change is not confirmed.
            mUser!!.setPushStatus(iVew.isChecked4ReceiveMessage)
        }
        UpdateRecvSwitchTask().execute()
    }

    override fun shareCard2Friends() {
        // An assistant contact is not shared as a card: a toast names the contact and no message
        // is built.
        if (GardeRexUtils.isAKeyAssistant(mUser?.getJID())){
                iVew.getIBaseActivity().showToast(
                    ResourceUtils.getString(
                        iVew.getIBaseActivity(),
                        R.string.card_customerservice_hint,
                        DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(
                            mUser
                        )
                    )
                )
            return
        }
        val chatMessage = ChatMessage()
        // The recipient is the part of mJid before the first "@", so "u1@host" gives "u1".
        chatMessage.setWith(mJid.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0])
        chatMessage.setReadStatus("read")
        chatMessage.setDir("send_message")
        chatMessage.setFrom(UserManager.getInstance().getUserMe().getJID())
        chatMessage.setType("card")
        chatMessage.setDestroy("never_burn")
        chatMessage.setmAttention(null)
        chatMessage.setTime(DateUtils.getDate(DateUtils.getRightTime()))
        chatMessage.setTimestamp(DateUtils.getRightTime().toString() + "")
        chatMessage.setSecurity("encryption")
        MessageManager.setSecurity(chatMessage, true)
        chatMessage.setUniqueId(StringUtils.genMessageUniqueId())
        var name: String? = mUser?.getName() //如果有#号
        var company: String? =  null
        // A name such as "abc#xyz" is split into name "abc" and company "xyz". A name without "#",
        // or a missing user or name, takes the current enterprise ID as the company instead.
        if (mUser != null && (!TextUtils.isEmpty(mUser!!.getName()))) {
                val fullName = mUser!!.getName()!!
                if (fullName.contains("#")) {
                    val nameArr = fullName.split("#")
                    // "abc#" still splits into two parts, which leaves company empty, so serverId
                    // is left out.
                    if (nameArr.size > 1) {
                        name = nameArr[0]
                        company = nameArr[1]
                    }
                }else {
                    company = EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID
                }
        }else {
            company = EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID
        }
        var targetJson = JSONObject()
        targetJson.put("name", name)
        targetJson.put("nickname", mUser?.getDisplayNickName())
        targetJson.put("akeyid", mUser?.getAkeyId())
        targetJson.put("photo_thumb_url", mUser?.getHeadImgThumb())
        targetJson.put("card_type", "single")
        // serverId is written only when the company is non-empty.
        if (company != null && company.isNotEmpty()){
            targetJson.put("serverId", company)
        }
        chatMessage.setContent(targetJson.toString())
        chatMessage.loadsCardInfo(targetJson.toString())
        // The share-card tip is registered under this message's unique id before the message is
        // handed to the forwarding flow.
        GlobalValueProvider.setForwardTip(chatMessage.getUniqueId(), R.string.dialog_share_card)
        GardeRexUtils.prepareTransmitMsg(chatMessage, iVew.getIBaseActivity().getActivity())
    }

    /**
     * The task is an inner class, so it reads mJid, mUser and iVew from the presenter; it returns
     * "success", "failed" or null to onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    inner class UpdateRecvSwitchTask : AsyncTask<Void?, Void?, String?>() {
        protected override fun doInBackground(vararg params: Void?): String? {
            Thread.currentThread().name = "update-recv-switch"
            val conn = XMPPConnectionManager.getInstance().getConnection()
            // Sends "close" when mUser reports push status on, and "open" otherwise, including
            // when mUser is null.
            val stanza = PushStatusStanza(mJid, if (mUser != null && mUser!!.getPushStatus()) "close" else "open")
            // The collector is created before sending and filters on the stanza id, so the
            // matching reply is captured.
            val collector = conn!!.createStanzaCollector(StanzaIdFilter(stanza.stanzaId))
            try {
                conn.sendStanza(stanza)
                // Waits up to Smack's default reply timeout; a null result means no reply arrived
                // in time.
                val packet = collector.nextResult<PushStatusStanza>(SmackConfiguration.getDefaultReplyTimeout().toLong())
                collector.cancel()
                return if (packet == null) {
                    Log.i("MoreUserInfoPresenterImpl", "server_unavaiable")
                    null
                } else {
                    if (packet.isSuccess) {
                        // On success, the returned version code is recorded under
                        // "my_private_info" in the sync state.
                        SyncManager.getSingleton().updateSyncInfo("my_private_info", packet.versionCode)
                        "success"
                    } else {
                        "failed"
                    }
                }
            } catch (e: Exception) {
                // The collector is also cancelled on the exception path, as it is after a normal
                // reply.
                collector.cancel()
                e.printStackTrace()
                Log.i("MoreUserInfoPresenterImpl", "exception")
                return null
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun onPostExecute(result: String?) {
            // A null result covers both a timeout and an exception.
            if (result == null) {
                Log.i("MoreUserInfoPresenterImpl", "result is null")
                if (mUser != null) {
                    // Rollback sets the switch to the opposite of the current status, then flips
                    // mUser's status back to its value before switchRecvMessage.
                    iVew.setCheckedImmediatelyNoEvent(!mUser!!.getPushStatus())
                    if (mUser != null) {
                        mUser!!.setPushStatus(!mUser!!.getPushStatus())
                    }
                }
                return
            }
            if ("success" == result) {
                Log.i("MoreUserInfoPresenterImpl", "result is success")
                // Only a change the server confirms is persisted through UserManager.
                UserManager.getInstance().updateContactPushStatus(mUser)
            } else {
                Log.i("MoreUserInfoPresenterImpl", "result is $result")
                // A "failed" reply rolls back the same way as a null result.
                if (mUser != null) {
                    iVew.setCheckedImmediatelyNoEvent(!mUser!!.getPushStatus())
                    if (mUser != null) {
                        mUser!!.setPushStatus(!mUser?.getPushStatus()!!)
                    }
                }
            }
            super.onPostExecute(result)
        }
    }

    override fun onDestroy() {
    }

    companion object {}

    init {
        // An assistant JID is looked up under the fixed contact key "customerservice" rather than
        // under its own JID.
        if (GardeRexUtils.isAKeyAssistant(mJid)){
            mUser = UserManager.getInstance().getUserIncontacters("customerservice")
        }else {
            mUser = UserManager.getInstance().getUserIncontacters(mJid)
        }
    }
}
