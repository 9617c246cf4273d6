/*
 * Shows a chat bot's profile screen, where the user can follow the bot, enter its chat, stick it,
 * unfollow it, recommend it or clear its history. The activity is the view of a BotPresenter. init
 * builds the presenter from the bot jid in the launch intent and asks it for the bot info. The
 * presenter reaches back through the BotView methods, such as inflateBotView, aiBotUi and the
 * dialog and toast helpers. Click handlers pass user actions to the presenter and read follow
 * state from BotManager at the moment of use. A security-change broadcast and EventBus bot events
 * keep the screen current, and both are unregistered in onDestroy.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.BroadcastActions;
import ak.im.module.AKBot;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.presenter.impl.BotPresenterImpl;
import ak.view.AKSwitchBtn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.event.AKBotEvent;
import app.event.BotSupportEvent;

import view.BotView;
import presenter.BotPresenter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 聊天机器人信息页面
 */
public class BotInfoActivity extends SwipeBackActivity implements BotView
{
    TextView orgContentView;
    private BotPresenter presenter;
    ImageView moreOpView;
    TextView nameView;
    TextView botIdView;
    TextView titleView;
    ImageView avatarView;
    TextView introduceView;
    /**
     * Holds the last AKBot given to inflateBotView as its tag; its click handler reads that tag
     * back and does nothing until one is set.
     */
    Button actionButton;
    /**
     * inflateBotView sets this switch with the no-event setter, so only user toggles reach
     * onStickSwitchChanged and the presenter.
     */
    AKSwitchBtn stickSwitch;
    View stickLayout;
    private String logTag = "BotInfoActivity";
    private TextView botIconView;

    /**
     * Must run after setContentView because every lookup resolves against the inflated layout. The
     * presenter is created here, before inflateBotInfo is called or any wired handler can use it.
     */
    private void init()
    {
	titleView = (TextView) findViewById(R.id.tv_title_back);
	orgContentView = (TextView) findViewById(R.id.tv_bot_org_content);
	introduceView = (TextView) findViewById(R.id.tv_bot_introduce_content);
	botIdView = (TextView) findViewById(R.id.tv_bot_id);
	botIconView = (TextView) findViewById(R.id.bot_icon);
	nameView = (TextView) findViewById(R.id.tv_bot_name);
	moreOpView = (ImageView) findViewById(R.id.iv_other_op);
	stickLayout = findViewById(R.id.rl_stick);
	findViewById(R.id.ll_bot_org).setVisibility(View.GONE);
	stickSwitch = (AKSwitchBtn) findViewById(R.id.tb_stick_bot);
	stickSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onStickSwitchChanged(buttonView, isChecked));
	avatarView = (ImageView) findViewById(R.id.circleImageView);
	avatarView.setOnClickListener(v -> onAvatarClick(v));
	actionButton = (Button) findViewById(R.id.btn_x);
	actionButton.setOnClickListener(v -> onActionButtonClick(v));
	moreOpView.setOnClickListener(v -> onMoreClick(v));
	View qrCodeView = findViewById(R.id.iv_bot_qr_code);
	qrCodeView.setOnClickListener(v -> onQrCodeClick(v));
	titleView.setOnClickListener(v -> onBackClick(v));
	// The bot jid comes from an intent extra keyed by a fixed string; if the extra is absent, null
	// is handed to the presenter as is.
	String jid = getIntent().getStringExtra("40AD75F28615AD86");
	// The presenter gets this activity as its BotView, which is how it can call inflateBotView and
	// the other callbacks below.
	presenter = new BotPresenterImpl(this, jid, getIBaseActivity());
	this.presenter.inflateBotInfo();
	moreOpView.setImageResource(R.drawable.ic_other_op);
	IntentFilter filter = new IntentFilter();
	filter.addAction(BroadcastActions.ACTION_SECURITY_CHANGED);
	// Listens for security-change broadcasts so the title bar colours follow
	// AKeyManager.isSecurity while the screen is open.
	GardeRexUtils.registerNewReceiver(this, refreshReceiver, filter);
	// Applies the starting title style once, since the receiver only reacts to later changes.
	updateTitleStyle();
	// Registered after the presenter is set, because both subscriber methods below call into the
	// presenter or finish the screen.
	EventBusUtils.register(this);
    }

    private void onStickSwitchChanged(CompoundButton buttonView, boolean isChecked)
    {
	// Reads the switch's own state rather than the isChecked argument; the two agree for user
	// toggles.
	this.presenter.stickBotSwitch(stickSwitch.isChecked());
    }

    private void onAvatarClick(View v)
    {
	this.presenter.checkBotAvatar();

    }

    /**
     * Builds the more-options sheet afresh on each open, so every button reflects the current bot.
     * Clear and unfollow are shown only for a followed bot, and recommend is disabled only for a
     * non-public bot. Unfollow's final enabled state comes from the isDefault check alone, because
     * that check overwrites the earlier one. Example: for a followed, public, default bot all four
     * buttons show, recommend is enabled and unfollow is disabled. A null bot leaves both buttons
     * enabled.
     */
    private void popupWindow()
    {
	View contentView = getLayoutInflater().inflate(R.layout.popup_channel_info, null);
	Button recommendButton = (Button) contentView.findViewById(R.id.btn_recommend);
	recommendButton.setOnClickListener(v -> onRecommendClick(v));
	Button unfollowButton = (Button) contentView.findViewById(R.id.btn_unfollow);
	unfollowButton.setOnClickListener(v -> onUnfollowClick(v));
	Button clear = (Button) contentView.findViewById(R.id.btn_clear);
	clear.setOnClickListener(v -> onClearHistoryClick(v));
	// Taps on the sheet's root, outside the buttons, close it.
	contentView.setOnClickListener(v -> onPopupDismissClick(v));
	Button cancel = (Button) contentView.findViewById(R.id.btn_cancel);
	cancel.setOnClickListener(v -> onPopupCancelClick(v));
	if (!BotManager.getSingleton().isFollowBot(presenter.getBotName()))
	{
	    contentView.findViewById(R.id.btn_clear).setVisibility(View.GONE);
	    contentView.findViewById(R.id.btn_unfollow).setVisibility(View.GONE);
	} else
	{
	    contentView.findViewById(R.id.btn_unfollow).setVisibility(View.VISIBLE);
	    contentView.findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
	}
	AKBot bot = presenter.getBot();
	if (bot != null && !bot.isPublic)
	{
	    contentView.findViewById(R.id.btn_recommend).setEnabled(false);
	    contentView.findViewById(R.id.btn_unfollow).setEnabled(false);
	} else
	{
	    contentView.findViewById(R.id.btn_recommend).setEnabled(true);
	    contentView.findViewById(R.id.btn_unfollow).setEnabled(true);
	}
	if (bot != null && bot.isDefault)
	{
	    contentView.findViewById(R.id.btn_unfollow).setEnabled(false);
	} else
	{
	    contentView.findViewById(R.id.btn_unfollow).setEnabled(true);
	}
	getIBaseActivity().showFullWindowDialog(contentView);
    }

    /**
     * The button serves as both follow and enter. An unfollowed bot is followed through the
     * presenter; a followed one opens its chat and closes this screen. The bot comes from the tag
     * set in inflateBotView, so taps before that are ignored.
     */
    private void onActionButtonClick(View v)
    {
	AKBot bot = (AKBot) v.getTag();
	if (bot == null)
	{
	    return;
	}
	if (!BotManager.getSingleton().isFollowBot(bot.name))
	{
	    presenter.followBot();
	} else
	{
	    GardeRexUtils.startBotChatActivity(BotInfoActivity.this, bot.name, null, null);
	    finish();
	}
    }

    private void onMoreClick(View v)
    {
	popupWindow();
    }

    private void onQrCodeClick(View view)
    {
	AKBot bot = presenter.getBot();
	// The QR code screen opens only for a loaded public bot; other taps are ignored without
	// feedback.
	if (bot != null && bot.isPublic)
	{
	    GardeRexUtils.startQRCodeActivity(BotInfoActivity.this, "botinfo",
		    presenter.getBotName(), null);
	}
    }

    private void onBackClick(View v)
    {
	finish();
    }

    private void onPopupCancelClick(View v)
    {
	getIBaseActivity().dismissFullWindowDialog();
    }

    private void onUnfollowClick(View v)
    {
	// The sheet is closed first so it is gone even when the request is refused. Non-public and
	// default bots cannot be unfollowed and get a toast instead.
	getIBaseActivity().dismissFullWindowDialog();
	AKBot bot = presenter.getBot();
	if (bot != null && (!bot.isPublic || bot.isDefault))
	{
	    getIBaseActivity().showToast(R.string.prohibit_unfollow);
	    return;
	}
	this.presenter.unfollowBot();
    }

    private void onClearHistoryClick(View v)
    {
	getIBaseActivity().dismissFullWindowDialog();
	this.presenter.clearHistory();
    }

    private void onPopupDismissClick(View v)
    {
	getIBaseActivity().dismissFullWindowDialog();
    }

    private void onRecommendClick(View v)
    {
	// Closes the sheet first. A non-public bot is refused with a toast, while a null bot still
	// goes on to the presenter.
	getIBaseActivity().dismissFullWindowDialog();
	AKBot bot = presenter.getBot();
	if (bot != null && !bot.isPublic)
	{
	    getIBaseActivity().showToast(R.string.prohibit_forward);
	    return;
	}
	presenter.recommendToFriend();
    }

    /**
     * Picks the secured or unsecured header colour and button selectors from
     * AKeyManager.isSecurity. It runs at init and again on each security-change broadcast.
     */
    private void updateTitleStyle()
    {
	if (AKeyManager.isSecurity())
	{
	    findViewById(R.id.main_head)
		    .setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
	    titleView.setBackgroundResource(R.drawable.sec_title_selector);
	    moreOpView.setBackgroundResource(R.drawable.sec_title_selector);
	} else
	{
	    findViewById(R.id.main_head)
		    .setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
	    titleView.setBackgroundResource(R.drawable.unsec_title_selector);
	    moreOpView.setBackgroundResource(R.drawable.unsec_title_selector);
	}
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    updateTitleStyle();
	}
    };

    @Override
    public void refreshStickBotSwitch(boolean isStick)
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	// Only successful results with request code 20 are handled: the returned data is passed with
	// the presenter's card message to handleSelectUsers. Other codes and cancelled results are
	// ignored.
	if (resultCode == RESULT_OK)
	{
	    switch (requestCode)
	    {
		case 20:
		    GardeRexUtils.handleSelectUsers(getIBaseActivity(), data, presenter.getCardMessage());
		    break;
	    }
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	// requestWindowFeature has to be called before setContentView, and init needs the inflated
	// layout, so this order is required.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_bot_info);
	init();
    }

    @Override
    protected void onDestroy()
    {
	// Undoes both registrations made in init, so broadcasts and events stop reaching a destroyed
	// activity.
	unregisterReceiver(refreshReceiver);
	EventBusUtils.unregister(this);
	super.onDestroy();
    }

    @Override
    public void inflateBotView(AKBot bot)
    {
	// A null bot is only logged, and the views keep whatever they showed before.
	if (bot == null)
	{
	    Log.w(logTag, "bot info is null");
	    return;
	}
	GlideImageManager imageManager = GlideImageManager.getInstance();
	// Custom bots get the AI placeholder avatar while the image loads or if none exists; other
	// bots get the default one.
	imageManager.displayBot(bot.avatarKey,
		avatarView,
		bot.isCustom ? R.drawable.ai_bot_head : R.drawable.ic_default_bot);
	nameView.setText(bot.nick);
	String id = bot.botID != null ? bot.botID : "";
	if (!TextUtils.isEmpty(bot.nick))
	{
	    titleView.setText(bot.nick);
	}
	// The id line is hidden when botID is null or empty. Otherwise it shows the localised label, a
	// colon and the id, for example label:12345.
	if (TextUtils.isEmpty(id))
	{
	    botIdView.setVisibility(View.GONE);
	} else
	{
	    botIdView.setText(ResourceUtils.getString(context, R.string.bot_id) + ":" + id);
	}
	orgContentView.setVisibility(View.GONE);
	introduceView.setText(bot.description);
	// Shows the more button; aiBotUi hides it, so it stays hidden only if aiBotUi runs after this.
	moreOpView.setVisibility(View.VISIBLE);
	if (BotManager.getSingleton().isFollowBot(bot.name))
	{
	    actionButton.setText(ResourceUtils.getString(getContext(), R.string.enter_bot));
	    stickLayout.setVisibility(View.VISIBLE);
	    // Sticking is inferred from a positive stickTime, so zero or a negative value shows the
	    // switch off.
	    boolean checked = bot.stickTime > 0;
	    stickSwitch.setCheckedImmediatelyNoEvent(checked);
	} else
	{
	    actionButton.setText(ResourceUtils.getString(getContext(), R.string.follow_bot));
	    stickLayout.setVisibility(View.GONE);
	}
	// Tags the button with this bot so onActionButtonClick can act on it.
	actionButton.setTag(bot);
    }

    @Override
    public void showPGDialog(String title, String content)
    {
	getIBaseActivity().showPGDialog(title, content);
    }

    @Override
    public void dismissPGDialog()
    {
	getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void finishActivity()
    {
	finish();
    }

    @Override
    public void aiBotUi()
    {
	// Hides the organisation section, the QR code and the more button.
	findViewById(R.id.ll_org_layout).setVisibility(View.GONE);
	findViewById(R.id.iv_bot_qr_code).setVisibility(View.GONE);
	moreOpView.setVisibility(View.GONE);
    }

    @Override
    public void refreshReceivePushSwitch(boolean isLooked) {
    }

    @Override
    public void showPGDialog(String title, String content, boolean isIndeterminate)
    {
	getIBaseActivity().showPGDialog(title, content, isIndeterminate);
    }

    @Override
    public void showToast(String msg)
    {
	getIBaseActivity().showToast(msg);
    }

    @Override
    public void showToast(int msgId)
    {
	getIBaseActivity().showToast(msgId);
    }

    /**
     * Delegates to the base activity helper; inflateBotView uses it for localised strings.
     */
    @Override
    public Context getContext()
    {
	return getIBaseActivity().getContext();
    }

    @Override
    public void enterBotChat(String jid)
    {
	GardeRexUtils.startBotChatActivity(BotInfoActivity.this, jid, null, null);
    }

    @Override
    public void checkBotAvatar(String url)
    {
	GardeRexUtils.startImageActivityOpenHttp(this, url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKBotEvent event)
    {
	// Delivered on the main thread and forwarded unchanged to the presenter.
	this.presenter.handleAKBotEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportEvent event)
    {
	// Closes the screen once AppConfigManager reports bot support is off; events while support is
	// still on are ignored.
	if (!AppConfigManager.isSupportBot())
	{
	    Log.w(logTag,"not support bot any more so finish activity");
	    this.finish();
	}
    }
}
