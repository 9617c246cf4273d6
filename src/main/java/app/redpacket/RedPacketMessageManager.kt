/*
 * Builds, sends and tracks red-packet chat messages and the tips messages that record each opening
 * of a packet. Packet and tips messages come from twin factory methods that differ only in type. A
 * tip's body stores its packet's uniqueId in messageId, and that link is how tips are matched back
 * to packets. Status upkeep runs from handleRedPacketMessageStatus through a tips query into
 * checkRedPacketStatuses, which moves "canopen" packets to "expried" or "aparted" through
 * updateRedPacketStatus. Results reach other code only through EventBusUtils events and
 * MessageManager storage.
 */
package app.redpacket

import app.im.R
import ak.im.module.ChatMessage
import ak.im.module.Group
import ak.im.modules.redpacket.RedPacketMessageBody
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.uitls.GsonUtil
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import app.event.CipherDeleteEvent
import app.event.ChatMessageSavedEvent
import app.event.ToastEvents
import app.event.MessageEvent
import app.event.ChatMessageEvent
import display.DisplayNameUtil

import android.content.Context
import android.text.TextUtils

import com.google.gson.Gson

import io.reactivex.schedulers.Schedulers

import java.io.File

class RedPacketMessageManager private constructor() {

    companion object {

        private var instance: RedPacketMessageManager? = null

        /**
         * Creates the single instance on the first call and returns that same object on every
         * later call; with the private constructor, this is the only way to get an instance.
         */
        @JvmStatic
        fun newInstance(): RedPacketMessageManager {
            if (instance == null) {
                instance = RedPacketMessageManager()
            }
            return instance!!
        }
    }

    //处理红包和打开红包的提醒逻辑
    fun prepareSendRedPacketMessage(redPacketMessageBody: RedPacketMessageBody, with: String, sessionType: String) {
        val json = Gson().toJson(redPacketMessageBody, RedPacketMessageBody::class.java)
        // The JSON body becomes the message content; the message is not saved here, only posted as
        // a MessageEvent.
        val message = generateOneRedPacketMessage(with, json, sessionType)
        val event = MessageEvent(message)
        EventBusUtils.sendEvent(event)
    }

    /**
     * Builds a tips message, saves it and publishes it; saveIMMessage returning -1 marks a failed
     * save, which starts a check of the storage root to choose a toast.
     */
    fun sendRedPacketTipsMessage(redPacketTipsBody: RedPacketTipsBody, with: String, sessionType: String) {
        val json = Gson().toJson(redPacketTipsBody, RedPacketTipsBody::class.java)
        val message = generateOneRedPacketTipsMessage(with, json, sessionType)
        var id = MessageManager.getInstance().saveIMMessage(message)
        if (id == -1L) {
            // If the root path is null, dataPath!! throws inside the try, f stays null, and the
            // null-path branch below reports it.
            val dataPath = FileUtil.getSDCardRootDirectory()
            var f: File? = null
            try {
                f = File(dataPath!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if(dataPath == null) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.sdcard_not_mount))
            } else if(f == null || f!!.getUsableSpace() < 1024 * 1024) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.sdcard_full_your_msg_can_not_display))
            }else{
                Log.i("RedPacketMessageManger","encounter unkown exception when saving message")
            }
        }
        // This runs even after a failed save, so listeners receive the message with id "-1".
        message.id = id.toString()
        EventBusUtils.sendEvent(ChatMessageEvent(message))
        EventBusUtils.sendEvent(ChatMessageSavedEvent(message))
    }

    /**
     * 更新红包消息在content里的status字段，继而更新数据库里的记录
     * 并通知界面刷新
     */
    fun updateRedPacketStatus(chatMessage: ChatMessage, status: String) {
        // The whole body is serialized back into content, so after this call content matches the
        // in-memory body.
        chatMessage.redPacketMessageBody.status = status
        chatMessage.content = GsonUtil.akGson().toJson(chatMessage.redPacketMessageBody)
        MessageManager.getInstance().updateIMMessageAsync(chatMessage)
        EventBusUtils.sendEvent(CipherDeleteEvent(chatMessage, false))
    }

    /**
     * 根据提示里的messageId查找对应的红包消息，再检查并更新其状态
     */
    fun updateRedPacketStatusByTipsAsync(chatMessage: ChatMessage) {
        // Only tips messages point at a packet; messages of any other type are ignored.
        if ("tips_redpocket" != chatMessage.type) {
            return
        }
        MessageManager.getInstance()
                .queryAllMessageListWithRx(chatMessage.with, "redpocket")
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    // Picks the stored packet whose uniqueId equals the tip's messageId and stops
                    // if there is none. The single match is then checked again through
                    // handleRedPacketMessageStatus, which queries all tips once more.
                    val onePacketMessage = it.filter {
                                it.uniqueId == chatMessage.redPacketTipsBody.messageId
                            }.firstOrNull()
                        ?: return@subscribe
                    handleRedPacketMessageStatus(mutableListOf(onePacketMessage))
                }
    }

    /**
     * 查询会话里的红包提示消息，把过期或已领完的红包更新状态
     * 查询是异步的，传入的集合会直接返回
     */
    fun handleRedPacketMessageStatus(messagesList: List<ChatMessage>): List<ChatMessage> {
        // The first message's with is taken as the conversation for the whole list, so the list is
        // treated as one conversation.
        val with = messagesList.firstOrNull()?.with
        if (with.isNullOrEmpty()) {
            Log.e("RedPacketMessageManger", "with is null")
            return messagesList
        }
        val packetsList = ArrayList<ChatMessage>()
        messagesList.forEach {
            if ("redpocket" == it.type) {
                packetsList.add(it)
            }
        }
        // With no packet in the list, no tips query is made.
        if (packetsList.count() < 1) {
            return messagesList
        }
        val tipsList = ArrayList<ChatMessage>()
        // The list is returned at once; any status change happens when the query emits, by
        // changing these same message objects.
        MessageManager.getInstance().queryAllMessageListWithRx(with, "tips_redpocket")
                .subscribe{
                    tipsList.addAll(it)
                    checkRedPacketStatuses(messagesList, tipsList)
                }
        return messagesList
    }

    /**
     * Each "canopen" packet is first checked for age and then for how many tips point at it;
     * packets in any other status are left alone.
     */
    private fun checkRedPacketStatuses(messagesList: List<ChatMessage>, tipsList: List<ChatMessage>) {
        messagesList.forEach {
            if ("redpocket" != it.type) {
                return@forEach
            }
            val packetBody = it.redPacketMessageBody ?: return@forEach
            if ("canopen" != packetBody.status) {
                //只有在可领取状态的时候才来做判断，其他的就无所谓了
                return@forEach
            }
            val send = it.timestamp.toLong()
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a packet sent at T and checked at T +
            // 86,400,001 ms becomes "expried".
            if (DateUtils.getRightTime() - send > 24 * 60 * 60 * 1000) {
                newInstance().updateRedPacketStatus(it, "expried")
                //已过期的红包不再检查领取情况
                return@forEach
            }
            //领取提示数不少于红包个数时，说明已被领取完
            var opens = ArrayList<ChatMessage>()
            tipsList.forEach {tips->
                if (tips.redPacketTipsBody.messageId == it.uniqueId) {
                    opens.add(tips)
                }
            }
            // Example: with number 3, three matching tips give "aparted". When number is null the
            // bound is Int.MAX_VALUE, so such a packet is never marked through the count.
            if (opens.size >= (packetBody.number ?: Int.MAX_VALUE)) {
                newInstance().updateRedPacketStatus(it, "aparted")
            }
        }
    }

    /**
     * 格式化红包提醒的显示内容
     * 按当前用户是发红包的人、领红包的人还是旁观者生成
     */
    fun getTipsContent(chatMessage: ChatMessage, group: Group?, context: Context): String {
        // The tips body is parsed from content on first need and stored on the message for later
        // calls.
        if(null == chatMessage.redPacketTipsBody) {
            Log.i("RedPacketMessageManger","redPacketTipsBody is null")
            chatMessage.redPacketTipsBody = parseTips(chatMessage.content)
        }
        //创建者是发红包的人，领取人是拆开红包的人
        val sender = UserManager.getInstance().getUserInfoByName(chatMessage.redPacketTipsBody?.creater)
        val reciever = UserManager.getInstance().getUserInfoByName(chatMessage.redPacketTipsBody?.receiver)
        var user = UserManager.getInstance().userMe
        var content = ""
        // In a group, sender and receiver are resolved as group members and shown with group
        // display names; otherwise plain user display names are used.
        if(null != group) {
            val presenter = group.getMemberByName(sender?.name)
            val recievePresenter = group.getMemberByName(reciever?.name)
            if (user?.name == presenter?.name) {
                content = ResourceUtils.getString(context,R.string.ylt_some_opened_your_red_packet,DisplayNameUtil.getGroupUserDisplayNameWithoutOrgGroup(recievePresenter))
            }else if(user?.name == recievePresenter?.name) {
                content = ResourceUtils.getString(context,R.string.ylt_you_open_red_packet_from,DisplayNameUtil.getGroupUserDisplayNameWithoutOrgGroup(presenter))
            }else{
                content = ResourceUtils.getString(context,R.string.ylt_some_open_red_packet_from_some,DisplayNameUtil.getGroupUserDisplayNameWithoutOrgGroup(recievePresenter),DisplayNameUtil.getGroupUserDisplayNameWithoutOrgGroup(presenter))
            }
            // Opening one's own packet overrides the choice above; the one-to-one branch has no
            // such override, so there the sender case wins.
            if(user?.name == sender?.name && user?.name == reciever?.name) {
                content = ResourceUtils.getString(context,R.string.ylt_open_red_packet_from_send)
            }
        }else { //单聊
            if (user?.name == sender?.name) {
                content = ResourceUtils.getString(context,R.string.ylt_some_opened_your_red_packet,DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(reciever))
            }else if(user?.name == reciever?.name) {
                content = ResourceUtils.getString(context,R.string.ylt_you_open_red_packet_from,DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(sender))
            }else{
                content = ResourceUtils.getString(context,R.string.ylt_some_open_red_packet_from_some,DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(reciever),DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(sender))
            }
        }
        return content
    }

    fun parseTips(messageContent: String): RedPacketTipsBody {
        return GsonUtil.akGson().fromJson(messageContent, RedPacketTipsBody::class.java)
    }

    /**
     * Returns true for any non-tips message; a tips message counts only when the current user is
     * its creater or its receiver.
     */
    fun isRedPacketTipsForMe(chatMessage: ChatMessage): Boolean {
        //检查一下是不是自己发的红包或者领取的红包，非红包提示消息直接返回true
        if (TextUtils.equals(chatMessage.type, "tips_redpocket")) {
            val me = UserManager.getInstance().userMe.name
            var result = false
            if(null == chatMessage.redPacketTipsBody) {
                chatMessage.redPacketTipsBody = parseTips(chatMessage.content)
            }
            if (TextUtils.equals(chatMessage.redPacketTipsBody?.creater,me)) {
                result = true
            }
            if(!result && TextUtils.equals(chatMessage.redPacketTipsBody?.receiver,me)) {
                result = true
            }
            return result
        }
        return true
    }

    /**
     * The uniqueId set here is what tips bodies store as messageId to point at this packet. Both
     * time fields come from one timestamp, so they agree.
     */
    fun generateOneRedPacketMessage(with: String, messageContent: String, sessionType: String): ChatMessage {
        val message = ChatMessage()
        val timestamp = DateUtils.getRightTime()
        message.readStatus = "read"
        message.dir = "send_message"
        message.from = UserManager.getInstance().userMe.jid
        message.type = "redpocket"
        message.destroy = "never_burn"
        message.setmAttention("")
        message.content = messageContent
        message.time = DateUtils.getDate(timestamp)
        message.timestamp = timestamp.toString()
        message.security = "encryption"

        message.encryptVer = 1
        MessageManager.setSecurity(message, true)
        message.chatType = sessionType
        message.with = with
        message.attachment = null
        message.uniqueId = StringUtils.genMessageUniqueId()
        return message
    }

    /**
     * Sets the same fields as generateOneRedPacketMessage except type "tips_redpocket", the type
     * that this class's queries and checks filter on.
     */
    fun generateOneRedPacketTipsMessage(with: String, messageContent: String, sessionType: String): ChatMessage {
        val message = ChatMessage()
        val timestamp = DateUtils.getRightTime()
        message.readStatus = "read"
        message.dir = "send_message"
        message.from = UserManager.getInstance().userMe.jid
        message.type = "tips_redpocket"
        message.destroy = "never_burn"
        message.setmAttention("")
        message.content = messageContent
        message.time = DateUtils.getDate(timestamp)
        message.timestamp = timestamp.toString()
        message.security = "encryption"

        message.encryptVer = 1
        MessageManager.setSecurity(message, true)
        message.chatType = sessionType
        message.with = with
        message.attachment = null
        message.uniqueId = StringUtils.genMessageUniqueId()
        return message
    }
}
