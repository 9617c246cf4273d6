package garderex.worker;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;

import com.asim.protobuf.Garderex;

import callback.SendCallback;

/**
 * Uploads the attachment of a group message to the file store, then hands the message, its body
 * now the attachment with its key, to SendGroupTextHandler.
 */
public class SendGroupAttachmentHandler extends BaseSendMsgHandler {
    private final boolean reTry;
    private final String toJid;

    public SendGroupAttachmentHandler(ChatMessage chatMessage, boolean reTry, SendCallback sendCallback, String toJid) {
        super(reTry, chatMessage, sendCallback);
        this.reTry = reTry;
        this.toJid = toJid;
    }

    @Override
    public void execute() {
        // As in a person's chat, the file goes as it is: the members' download could not undo the
        // key's file encryption (see AKeyManager.decryptNewAndOldEncryptedFile).
        message.setSecurity("plain");
        markGifType();
        try {
            uploadAllAttachments("qiniu", Garderex.ChatType.GroupChat, "qiniu");
        } catch (IllegalStateException e) { // no key info to encrypt the file with
            markSendFailed();
        }
    }

    @Override
    protected void onUploadFinished() {
        // The members get the attachment without this device's paths and download state.
        Attachment forPeer = Attachment.loads(attachment.dumps(false));
        forPeer.setSrcUri(null);
        forPeer.setThumbUri(null);
        forPeer.setFileStatus(null);
        message.setContent(forPeer.dumps(false));
        MessageManager.addHandlerIntoSender(new SendGroupTextHandler(message, reTry, sendCallback, toJid));
    }

    /** The file goes plain (see execute), so no file key is asked of the key. */
    @Override
    protected AKeyManager.KeyInfo getKeyInfo() {
        return null;
    }
}
