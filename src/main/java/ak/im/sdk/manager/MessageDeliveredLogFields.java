package ak.im.sdk.manager;

import java.util.HashMap;

class MessageDeliveredLogFields extends HashMap<String, String> {
   final MessageStanzaListener listener;

   final String userNameByJid;

   final String uniqueId;

   final String type;

   final String chatType;

   MessageDeliveredLogFields(MessageStanzaListener listener, String userNameByJid, String uniqueId, String type, String chatType) {
     this.listener = listener;
     this.userNameByJid = userNameByJid;
     this.uniqueId = uniqueId;
     this.type = type;
     this.chatType = chatType;
     // A sent message reached the peer online: who it went to, its id, message type and chat type.
     put("u", userNameByJid);
     put("id", uniqueId);
     put("mt", type);
     put("ct", chatType);
   }
}
