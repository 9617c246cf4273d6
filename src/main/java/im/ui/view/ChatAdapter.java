/*
 * Maps each ChatMessageItem to one of four view types, inflates a shared centre layout for time
 * and tip rows and a left or right layout for messages, and binds rows from the list the caller
 * owns. Message binding first resets the recycled views, then picks the body text and tap listener
 * by burn state and message type, then adds the quote, the download progress and, on sent rows,
 * the send state. Listeners and download percentages are read only at bind time. Setters therefore
 * reach only rows bound after them, while updateItemWhenDownloadingFile redraws its own row.
 */
package im.ui.view;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatTimeStamp;
import ak.im.module.DownloadInfo;
import ak.im.module.IMMessage;
import ak.im.utils.FileUtil;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of a chat: time dividers, tips, and the messages received (on the left) and sent
 * (on the right). A message row shows its body by type (image thumbnail, audio length, file or
 * video name and size, contact card, burn-after-reading notice), its sending state and, for a
 * file being fetched, the download progress. The views a tap lands on are tagged with the
 * message, and each kind of tap goes to its own listener.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types: TYPE_TIME and TYPE_TIP share one centred layout and holder, while TYPE_LEFT and
     * TYPE_RIGHT differ only in layout and in the holder's left flag.
     */
    private static final int TYPE_TIME = 1;
    private static final int TYPE_TIP = 2;
    private static final int TYPE_LEFT = 3;
    private static final int TYPE_RIGHT = 4;

    private final Context context;
    private final List<ChatMessageItem> items;
    /**
     * Download percent (0 to 99) by message unique id, kept only for downloads still running; a
     * row shows progress text only while its id has an entry here.
     */
    private final Map<String, Integer> downloadPercent = new HashMap<>();

    /**
     * Each listener is read when a row is bound, not when it is set, so one set after rows are on
     * screen reaches only rows bound later; a null listener leaves the view without a handler.
     */
    private View.OnClickListener leftAvatarClickListener;
    private View.OnClickListener rightAvatarClickListener;
    private View.OnLongClickListener avatarLongClickListener;
    private View.OnLongClickListener mRefHeadLongClickListener;
    private View.OnLongClickListener messageContentLongClickListener;
    private View.OnClickListener sentFailedClickListener;
    private View.OnClickListener leftAudioClickListener;
    private View.OnClickListener rightAudioClickListener;
    private View.OnClickListener fileClickListener;
    private View.OnClickListener imageClickListener;
    private View.OnClickListener videoClickListener;
    private View.OnClickListener leftBurnClickListener;
    private View.OnClickListener rightBurnClickListener;
    private View.OnClickListener mCallClickListener;
    private View.OnClickListener mCardListener;
    private View.OnClickListener mReceiptClickListener;
    private View.OnClickListener mReviewClickListener;
    /** Unique id of the voice message last tapped to play, or null. */
    private String clickAudioMessageId;

    /** items is held, not copied: the chat screen adds and removes rows and then notifies. */
    public ChatAdapter(Context context, List<ChatMessageItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setLeftAvatarClickListener(View.OnClickListener l) {
        leftAvatarClickListener = l;
    }

    public void setRightAvatarClickListener(View.OnClickListener l) {
        rightAvatarClickListener = l;
    }

    public void setAvatarLongClickListener(View.OnLongClickListener l) {
        avatarLongClickListener = l;
    }

    /** Long press on a quoted message inside a message. */
    public void setmRefHeadLongClickListener(View.OnLongClickListener l) {
        mRefHeadLongClickListener = l;
    }

    public void setMessageContentLongClickListener(View.OnLongClickListener l) {
        messageContentLongClickListener = l;
    }

    public void setSentFailedClickListener(View.OnClickListener l) {
        sentFailedClickListener = l;
    }

    public void setLeftAudioClickListener(View.OnClickListener l) {
        leftAudioClickListener = l;
    }

    public void setRightAudioClickListener(View.OnClickListener l) {
        rightAudioClickListener = l;
    }

    public void setFileClickListener(View.OnClickListener l) {
        fileClickListener = l;
    }

    public void setImageClickListener(View.OnClickListener l) {
        imageClickListener = l;
    }

    public void setVideoClickListener(View.OnClickListener l) {
        videoClickListener = l;
    }

    public void setLeftBurnClickListener(View.OnClickListener l) {
        leftBurnClickListener = l;
    }

    public void setRightBurnClickListener(View.OnClickListener l) {
        rightBurnClickListener = l;
    }

    /** Tap on a call record (voice or video call) message. */
    public void setmCallClickListener(View.OnClickListener l) {
        mCallClickListener = l;
    }

    public void setmCardListener(View.OnClickListener l) {
        mCardListener = l;
    }

    /** Tap on the read receipt of a sent group message. */
    public void setmReceiptClickListener(View.OnClickListener l) {
        mReceiptClickListener = l;
    }

    /** Shows the progress of a file download on the row of its message. */
    public void setmReviewClickListener(View.OnClickListener l) {
        mReviewClickListener = l;
    }

    public String getClickAudioMessageId() {
        return clickAudioMessageId;
    }

    /** Marks the voice message being played (null: none), whose row shows it. */
    public void setClickAudioMessageId(String uniqueId) {
        clickAudioMessageId = uniqueId;
    }

    /**
     * Finds the downloading message's row, searching from the last row back and stopping at the
     * first match, then records or clears its percent and redraws only that row. Percent is
     * current * 100 / total, so 512 of 2048 gives 25, and a total of 0 or less gives 0. At 100 or
     * more the entry is removed, which hides the progress text. If no row holds the message,
     * nothing is stored.
     */
    public void updateItemWhenDownloadingFile(DownloadInfo info) {
        if (info == null || info.getUniID() == null) {
            return;
        }
        int percent = info.getTotal() > 0 ? (int) (info.getCurrentProgerss() * 100 / info.getTotal()) : 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            Object value = items.get(i).getValue();
            if (value instanceof ChatMessage && info.getUniID().equals(((ChatMessage) value).getUniqueId())) {
                if (percent >= 100) {
                    downloadPercent.remove(info.getUniID());
                } else {
                    downloadPercent.put(info.getUniID(), percent);
                }
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessageItem item = items.get(position);
        // The time stamp check runs before the tip check, so a time stamp item is always a time
        // row whatever its type string.
        if (item.getValue() instanceof ChatTimeStamp) {
            return TYPE_TIME;
        }
        if ("screenshot".equals(item.getType()) || "tips".equals(item.getType())) {
            return TYPE_TIP;
        }
        // Every item that is neither a time stamp nor a screenshot or tips row must hold a
        // ChatMessage, or this cast throws.
        ChatMessage message = (ChatMessage) item.getValue();
        // Only the direction "recv_message" goes left; any other value, null included, is drawn as
        // sent.
        return "recv_message".equals(message.getDir()) ? TYPE_LEFT : TYPE_RIGHT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_TIME:
            case TYPE_TIP:
                // Time and tip rows use the same holder; onBindViewHolder tells them apart by the
                // item.
                return new CenterHolder(inflater.inflate(app.im.R.layout.views_chat_center_item, parent, false));
            case TYPE_LEFT:
                return new MessageHolder(inflater.inflate(app.im.R.layout.views_chat_left_item, parent, false), true);
            // TYPE_RIGHT and any other type get the right layout with left set to false.
            default:
                return new MessageHolder(inflater.inflate(app.im.R.layout.views_chat_right_item, parent, false), false);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessageItem item = items.get(position);
        if (holder instanceof CenterHolder) {
            TextView text = ((CenterHolder) holder).text;
            if (item.getValue() instanceof ChatTimeStamp) {
                long time = ((ChatTimeStamp) item.getValue()).timeStampLong;
                text.setText(DateUtils.formatDateTime(context, time,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            } else {
                // A screenshot row shows a fixed string; a tips row shows its message content, or
                // nothing when the value is not a ChatMessage or has no content.
                text.setText("screenshot".equals(item.getType())
                        ? context.getString(app.im.R.string.views_chat_screenshot_tip)
                        : item.getValue() instanceof ChatMessage && ((ChatMessage) item.getValue()).getContent() != null
                        ? ((ChatMessage) item.getValue()).getContent() : ""); // a tips line shows its text
            }
            return;
        }
        // Reached only for message holders, which getItemViewType gives only to items holding a
        // ChatMessage.
        bindMessage((MessageHolder) holder, (ChatMessage) item.getValue());
    }

    private void bindMessage(MessageHolder h, ChatMessage message) {
        String type = message.getType() == null ? "" : message.getType();
        Attachment attachment = message.getAttachment();
        // Any non-empty destroy value other than "never_burn" marks the message as burn after
        // reading, which hides its body behind a notice whatever its type.
        boolean burn = !TextUtils.isEmpty(message.getDestroy()) && !"never_burn".equals(message.getDestroy());

        // Tapped views carry the message as their tag, so the shared listeners can tell which
        // message was tapped.
        h.content.setTag(message);
        h.content.setOnLongClickListener(messageContentLongClickListener);
        // the chat screens read the sender from this keyed tag (User.userKeyHash)
        h.avatar.setTag(ak.im.module.User.userKeyHash,
                ak.im.sdk.manager.UserManager.getInstance().getUserInfoByNameForGroup(message.getFrom()));
        h.avatar.setOnClickListener(h.left ? leftAvatarClickListener : rightAvatarClickListener);
        h.avatar.setOnLongClickListener(avatarLongClickListener);
        // Holders are recycled across message types, so the image is hidden and the text shown
        // first; otherwise an image row reused for text would keep its picture.
        h.image.setVisibility(View.GONE);
        h.text.setVisibility(View.VISIBLE);

        // tap stays null for plain text and unknown types, which leaves the bubble not clickable.
        View.OnClickListener tap = null;
        if (burn) {
            h.text.setText(app.im.R.string.views_chat_burn);
            // Burn taps go to the listener for the row's side.
            tap = h.left ? leftBurnClickListener : rightBurnClickListener;
        } else {
            switch (type) {
                case "text":
                    h.text.setText(message.getContent() == null ? "" : message.getContent());
                    break;
                case "review":
                    h.text.setText(message.getContent() == null ? "" : message.getContent());
                    tap = mReviewClickListener;
                    break;
                case "image":
                    h.text.setVisibility(View.GONE);
                    h.image.setVisibility(View.VISIBLE);
                    h.image.setTag(message);
                    loadThumb(h.image, attachment);
                    tap = imageClickListener;
                    break;
                case "audio":
                    h.text.setText(context.getString(app.im.R.string.views_chat_audio,
                            attachment == null ? 0 : attachment.getAudioLength()));
                    tap = h.left ? leftAudioClickListener : rightAudioClickListener;
                    break;
                case "video":
                    h.text.setText(context.getString(app.im.R.string.views_chat_video, describe(attachment)));
                    tap = videoClickListener;
                    break;
                case "file":
                    h.text.setText(context.getString(app.im.R.string.views_chat_file, describe(attachment)));
                    tap = fileClickListener;
                    break;
                case "card":
                    IMMessage.CardInfo card = message.getCardInfo();
                    h.text.setText(context.getString(app.im.R.string.views_chat_card,
                            card == null ? "" : (TextUtils.isEmpty(card.nickname) ? card.name : card.nickname)));
                    tap = mCardListener;
                    break;
                case "redpocket":
                    ak.im.modules.redpacket.RedPacketMessageBody packet = message.getRedPacketMessageBody();
                    h.text.setText(context.getString(app.im.R.string.ref_get_red_packet)
                            + (packet == null || TextUtils.isEmpty(packet.getTitle()) ? "" : " " + packet.getTitle()));
                    tap = redPacketClickListener;
                    break;
                // These four call type strings share one label and one listener.
                case "call":
                case "video_call":
                case "voice_call":
                case "ak_call":
                    h.text.setText(app.im.R.string.views_chat_call);
                    tap = mCallClickListener;
                    break;
                default:
                    // Unknown types show an empty body with no tap listener.
                    h.text.setText("");
                    break;
            }
        }
        // setOnClickListener makes the view clickable, so setClickable must come after it to turn
        // clicking off again when tap is null.
        h.content.setOnClickListener(tap);
        h.content.setClickable(tap != null);
        bindQuote(h, message);

        // Looked up by unique id, the key updateItemWhenDownloadingFile stores under.
        Integer percent = downloadPercent.get(message.getUniqueId());
        h.progressText.setVisibility(percent == null ? View.GONE : View.VISIBLE);
        if (percent != null) {
            h.progressText.setText(context.getString(app.im.R.string.views_chat_download_progress, percent));
        }

        // Only sent rows show send state; these views are left untouched on received rows.
        if (!h.left) {
            String status = message.getStatus();
            // "sending" and "inprogress" show the spinner; "error" shows the failed icon and also
            // hides the read receipt, which appears only for chat type "group".
            h.sending.setVisibility("sending".equals(status) || "inprogress".equals(status) ? View.VISIBLE : View.GONE);
            boolean failed = "error".equals(status);
            h.failed.setVisibility(failed ? View.VISIBLE : View.GONE);
            h.failed.setTag(message);
            h.failed.setOnClickListener(sentFailedClickListener);
            h.receipt.setVisibility("group".equals(message.getChatType()) && !failed ? View.VISIBLE : View.GONE);
            h.receipt.setTag(message);
            h.receipt.setOnClickListener(mReceiptClickListener);
        }
    }

    /** The message this one quotes, above its body: the quoted sender and text. */
    private void bindQuote(MessageHolder h, ChatMessage message) {
        Attachment a = message.getAttachment();
        // A quote exists only when the attachment has a non-empty ref uid; otherwise the quote
        // view is hidden, so a recycled row drops an older quote.
        if (a == null || TextUtils.isEmpty(a.getRefUid())) {
            h.ref.setVisibility(View.GONE);
            return;
        }
        String from = a.getRefSrc() == null ? "" : a.getRefSrc();
        // The quoted sender is the current user when the ref source is the user's own JID;
        // otherwise the sender is looked up among contacts.
        ak.im.module.User u = ak.im.sdk.manager.UserManager.getInstance().isUserMebyJID(from)
                ? ak.im.sdk.manager.UserManager.getInstance().getUserMe()
                : ak.im.sdk.manager.UserManager.getInstance().getUserIncontacters(from);
        // Without a user the name is the part before "@", so "name@server" shows "name"; an empty
        // source shows an empty name.
        String sender = u != null ? u.getDisplayName() : from.split("@")[0];
        h.ref.setVisibility(View.VISIBLE);
        h.ref.setText(sender + ": " + (a.getRefBody() == null ? "" : a.getRefBody()));
        h.ref.setTag(message);
        h.ref.setOnLongClickListener(mRefHeadLongClickListener);
    }

    /**
     * Returns the file name followed by a readable size in brackets. A missing attachment gives
     * "", a missing filename gives an empty name, and an empty or non-numeric size gives just the
     * name.
     */
    private String describe(Attachment attachment) {
        if (attachment == null) {
            return "";
        }
        String name = attachment.getFilename() == null ? "" : attachment.getFilename();
        String size = attachment.getSize();
        if (TextUtils.isEmpty(size)) {
            return name;
        }
        try {
            return name + " (" + FileUtil.longSizeToStr(Long.parseLong(size)) + ")";
        } catch (NumberFormatException e) {
            return name;
        }
    }

    private void loadThumb(ImageView image, Attachment attachment) {
        // Uses the thumbnail path when it passes the path check, else the source path, and loads
        // that only if it passes the check too; otherwise the image is cleared, so a recycled view
        // shows no old picture.
        String uri = attachment == null ? null
                : (FileUtil.checkPathValid(attachment.getThumbUri()) ? attachment.getThumbUri() : attachment.getSrcUri());
        if (uri != null && FileUtil.checkPathValid(uri)) {
            Glide.with(context).load(new File(uri)).into(image);
        } else {
            image.setImageDrawable(null);
        }
    }

    /**
     * Holder for time and tip rows: a single centred text.
     */
    static class CenterHolder extends RecyclerView.ViewHolder {
        final TextView text;

        CenterHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(app.im.R.id.views_chat_center_text);
        }
    }

    /**
     * Holder for message rows; left selects the side's listeners and skips the send state views.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {
        final boolean left;
        final ImageView avatar;
        final View content;
        final TextView text;
        final ImageView image;
        final TextView progressText;
        final ProgressBar sending;
        final ImageView failed;
        final TextView receipt;
        final TextView ref;

        MessageHolder(@NonNull View itemView, boolean left) {
            super(itemView);
            this.left = left;
            avatar = itemView.findViewById(app.im.R.id.views_chat_avatar);
            content = itemView.findViewById(app.im.R.id.views_chat_content);
            text = itemView.findViewById(app.im.R.id.views_chat_text);
            image = itemView.findViewById(app.im.R.id.views_chat_image);
            progressText = itemView.findViewById(app.im.R.id.views_chat_progress);
            sending = itemView.findViewById(app.im.R.id.views_chat_sending);
            failed = itemView.findViewById(app.im.R.id.views_chat_failed);
            receipt = itemView.findViewById(app.im.R.id.views_chat_receipt);
            ref = itemView.findViewById(app.im.R.id.views_chat_ref);
        }
    }

    /**
     * Read in bindMessage for "redpocket" messages.
     */
    private View.OnClickListener redPacketClickListener;

    /** Tap on a red packet message. */
    public void setRedPacketClickListener(View.OnClickListener l) {
        redPacketClickListener = l;
    }
}
