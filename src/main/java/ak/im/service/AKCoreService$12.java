package ak.im.service;

import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AppConfigManager;

import java.util.HashMap;

class AKCoreService$12 extends HashMap<String, String> {
   final AKCoreService this$0;

   final AKSessionBean val$bean;

   final boolean val$isGroupChat;

   final ChatMessage val$message;

   final String val$receiverId;

   final String val$receiverName;

   final String val$senderName;

   final String val$senderPhone;

   AKCoreService$12(AKCoreService service, AKSessionBean bean, ChatMessage message, boolean isGroupChat, String receiverId, String senderName, String senderPhone, String receiverName) {
     this.this$0 = service;
     this.val$bean = bean;
     this.val$message = message;
     this.val$isGroupChat = isGroupChat;
     this.val$receiverId = receiverId;
     this.val$senderName = senderName;
     this.val$senderPhone = senderPhone;
     this.val$receiverName = receiverName;
     String value;
     // The server's enterprise id wins. The stored server id is used only when no server object is
     // configured.
     if (AppConfigManager.getInstance().getServer() != null) {
       value = AppConfigManager.getInstance().getServer().getEnterpriseId();
     } else {
       value = AppConfigManager.getInstance().getServerId();
     }

     this.put("serverID", value);
     // A null session bean still writes the sessionID key, as an empty string.
     if (bean == null) {
       value = "";
     } else {
       value = bean.getSessionId();
     }

     this.put("sessionID", value);
     // The message must be non-null; its unique id is read unconditionally.
     this.put("messageID", message.getUniqueId());
     // chatType is "1" for a group chat and "2" for anything else.
     if (isGroupChat) {
       value = "1";
     } else {
       value = "2";
     }

     this.put("chatType", value);
     this.put("senderUserID", AppConfigManager.getInstance().getUsername());
     this.put("receiverID", receiverId);
     this.put("senderName", senderName);
     this.put("senderPhone", senderPhone);
     this.put("receiverName", receiverName);
   }
}
