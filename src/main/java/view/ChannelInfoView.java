package view;

/**
 * The channel info screen; its presenter drives it as any ChannelView.
 */
public interface ChannelInfoView extends ChannelView {
}
