/*
 * Lets a group owner or manager pick one of four speak-frequency values, 0 to 3, for the group
 * named by the intent extra "group_speak_frequency". A tap sends the value to the server through
 * GroupManager and reports the result by toast. The checkmark icons are redrawn only from the
 * group's stored value, in onCreate and on group events. The activity closes when the extra is
 * empty, when the group cannot be found, or when an event shows the current user is no longer
 * owner or manager.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.AppAction;
import ak.im.module.Group;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.event.GroupStateEvent;
import app.event.GroupInfoChangedEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxObserver;

import ak.im.utils.EventBusUtils;

public class SetSpeakFrequencyActivity extends SwipeBackActivity {

	private Group group;
	private String groupSimpleName;
	private ImageView zeroIcon;
	private ImageView oneIcon;
	private ImageView twoIcon;
	private ImageView threeIcon;

	private ImageView[] speakIcons;

	/**
	 * Blocks the screen with a progress dialog, which both onNext and onError dismiss, while the
	 * update runs on the io scheduler and its result arrives on the main thread.
	 */
	private void setSpeakFrequency(int selected){
		getIBaseActivity().showPGDialog(" ");
		String [] updateKeys = new String[]{"group_speak_frequency"};

		String [] updateValues = new String[]{String.valueOf(selected)};
		Log.i("SetSpeakFrequencyActivity", "lwxc " + updateValues[0]);

		GroupManager.getInstance().updateGroupInfoToServerWithRx(group, updateKeys, updateValues)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<String>(){

					@Override
					public void onError(Throwable e) {
						getIBaseActivity().dismissPGDialog();
						e.printStackTrace();
						Log.d("SetSpeakFrequencyActivity", "error is " + e.getMessage());
						getIBaseActivity().showToast(ak.im.utils.ResourceUtils.getString(context, R.string.modify_failed));
					}

					@Override
					public void onNext(String result) {
						getIBaseActivity().dismissPGDialog();
						// "success" gets a fixed string, and so do "failed" and null; any other
						// result is treated as a server message and shown as it is.
						if ("success".equals(result)) {
							getIBaseActivity().showToast(ak.im.utils.ResourceUtils.getString(context, R.string.modify_success));
						} else {
							if (result == null || result.equals("failed")) {
								getIBaseActivity().showToast(ak.im.utils.ResourceUtils.getString(context, R.string.modify_failed));
							} else {
								getIBaseActivity().showToast(result);
							}

						}
					}
				});

			// The app action is logged as soon as the request is subscribed, before the server
			// answers and whatever it answers.
			GardeRexUtils.logNormalAppAction(true,group.getSimpleName(),AppAction.APP_ACTION_25,selected+"", 0L);
	}

	private void onBackClick(View view) {
		finish();
	}

	private void onZeroFrequencyClick(View view) {
		setSpeakFrequency(0);
	}

	private void onOneFrequencyClick(View view) {
		setSpeakFrequency(1);
	}

	private void onTwoFrequencyClick(View view) {
		setSpeakFrequency(2);
	}

	private void onThreeFrequencyClick(View view) {
		setSpeakFrequency(3);
	}

	/**
	 * Marks the icon at index selected; a value outside 0..3 leaves every icon unselected.
	 */
	private void updateSelection(int selected){
		for(int i = 0; i < speakIcons.length; i++){
			if(selected == i){
				speakIcons[i].setImageResource(R.drawable.ic_user_selected);
			} else {
				speakIcons[i].setImageResource(R.drawable.ic_user_unselect);
			}
		}
	}

	/**
	 * Closes the screen when the current user has lost owner or manager rights; otherwise it
	 * redraws from the given group's value.
	 */
	private void refreshForGroup(Group group){
		if(!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())){
			finish();
			return;
		}
		updateSelection(group.getSpeakFrenquency());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_speak_frequency_activity);
		findViewById(R.id.tv_title_back).setOnClickListener(this::onBackClick);
		View zero = findViewById(R.id.zero);
		View one = findViewById(R.id.one);
		View two = findViewById(R.id.two);
		View three = findViewById(R.id.three);

		zeroIcon = findViewById(R.id.img0);
		oneIcon = findViewById(R.id.img1);
		twoIcon = findViewById(R.id.img2);
		threeIcon = findViewById(R.id.img3);

		// The array index is the frequency: index 0 is oneIcon and index 3 is zeroIcon, matching
		// the offset click mapping below, so frequency 2 lights threeIcon.
		speakIcons = new ImageView[]{oneIcon,twoIcon,threeIcon,zeroIcon};

		// Views are offset: "one" selects frequency 0 and "zero" selects frequency 3
		one.setOnClickListener(this::onZeroFrequencyClick);
		two.setOnClickListener(this::onOneFrequencyClick);
		three.setOnClickListener(this::onTwoFrequencyClick);
		zero.setOnClickListener(this::onThreeFrequencyClick);

		groupSimpleName = getIntent().getStringExtra("group_speak_frequency");
		Log.d("SetSpeakFrequencyActivity", "group akeyId is " + groupSimpleName);
		if(TextUtils.isEmpty(groupSimpleName)){
			finish();
			return;
		}
		group = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
		if(group == null){
			finish();
			return;
		}
		updateSelection(group.getSpeakFrenquency());
		// Registered only after group is set, because the GroupInfoChangedEvent handler reads it.
		EventBusUtils.register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getIBaseActivity().closeInput();
		EventBusUtils.unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupInfoChangedEvent gce) {
		Group g = gce.group;
		if(g== null)
			return;
		// Events for other groups are ignored; groups are compared by simple name.
		if (g.getSimpleName().equals(group.getSimpleName())) {
			refreshForGroup(gce.group);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupStateEvent gse) {
		// Re-reads the group by name on any group state change; a null lookup means the group is
		// gone, so the screen closes.
		Group changedGroup = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
		if(changedGroup == null) {
			Log.d("SetSpeakFrequencyActivity", "group is null");
			finish();
			return;
		}
		refreshForGroup(changedGroup);
	}

}
