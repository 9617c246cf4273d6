package ak.im.sdk.manager;

import java.util.HashMap;

class FriendRequestLogFields extends HashMap<String, String> {
   final MessageStanzaListener listener;

   final String userNameByJid;

   FriendRequestLogFields(MessageStanzaListener listener, String userNameByJid) {
     this.listener = listener;
     this.userNameByJid = userNameByJid;
     // A friend request arrived: "t" 1 marks a received request, "u" names its sender.
     put("t", "1");
     put("u", userNameByJid);
   }
}
