package views;

/**
 * A screen that shows a list of attachments.
 */
public interface AttachmentView {
}
