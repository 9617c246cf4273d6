package ak.im.sdk.manager;

import java.util.HashMap;

class MessageStanzaListener$1$1 extends HashMap<String, String> {
   final MessageStanzaListener this$0;

   final String val$userNameByJid;

   MessageStanzaListener$1$1(MessageStanzaListener listener, String userNameByJid) {
     this.this$0 = listener;
     this.val$userNameByJid = userNameByJid;
     // A friend request arrived: "t" 1 marks a received request, "u" names its sender.
     put("t", "1");
     put("u", val$userNameByJid);
   }
}
