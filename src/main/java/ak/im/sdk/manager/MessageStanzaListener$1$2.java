package ak.im.sdk.manager;

import java.util.HashMap;

class MessageStanzaListener$1$2 extends HashMap<String, String> {
   final MessageStanzaListener this$0;

   final String val$userNameByJid;

   final String val$uniqueId;

   final String val$type;

   final String val$chatType;

   MessageStanzaListener$1$2(MessageStanzaListener listener, String userNameByJid, String uniqueId, String type, String chatType) {
     this.this$0 = listener;
     this.val$userNameByJid = userNameByJid;
     this.val$uniqueId = uniqueId;
     this.val$type = type;
     this.val$chatType = chatType;
     // A sent message reached the peer online: who it went to, its id, message type and chat type.
     put("u", val$userNameByJid);
     put("id", val$uniqueId);
     put("mt", val$type);
     put("ct", val$chatType);
   }
}
