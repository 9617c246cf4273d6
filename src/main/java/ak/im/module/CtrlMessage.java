package ak.im.module;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A control message: a message whose "message.prop.ctrl.msgtype" property says what it does
 * (receipts, remote destroys, server status) or, for attachments, what it carries.
 */
public class CtrlMessage {
    /** The control types whose body is an attachment description. */
    private static final Set<String> ATTACHMENT_TYPES = new HashSet<>(Arrays.asList(
            "image", "audio", "video", "file", "short_video", "emoticon"));

    /** True when the control type is one that carries an attachment (image, audio, video, file ...). */
    public static boolean isAttachmentMsg(String ctrlMsgType) {
        return ctrlMsgType != null && ATTACHMENT_TYPES.contains(ctrlMsgType);
    }
}
