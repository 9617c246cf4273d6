/*
 * Edits the current user's list of up to five text labels and saves it through a
 * UserLabelPresenter. labelArray is the working copy, loaded from the user record. It changes when
 * text is confirmed, when a tapped label moves back into the input, or when a delete button is
 * pressed. Every change goes through refreshLabels, which toggles the empty view and feeds the
 * adapter. Saving hands the array to the presenter, and a successful update closes the screen. A
 * UserUpdateEvent for the logged-in user reloads the list when the raw label value differs.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.LabelInfoBean;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.RecyclerViewItemDecoration;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;
import app.presenter.impl.UserLabelPresenterImpl;

import app.ui.adapter.LabelAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;

import event.UserUpdateEvent;

import view.LabelView;

import java.util.ArrayList;

import app.util.NetworkUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import presenter.UserLabelPresenter;

public class LabelActivity extends SwipeBackActivity implements LabelView {
	private TextView titleView=null;
	private TextView emptyView=null;

	private RecyclerView labelList;
	private LabelAdapter labelAdapter;

	/**
	 * Raw label of the user as last loaded; incoming updates are compared against it to detect a
	 * change.
	 */
	String label;
	private TextView confirmButton=null;
	JSONArray labelArray=new JSONArray();
	/**
	 * -1 means a new label is being added; otherwise it holds the index of the label taken out for
	 * editing, which lifts the five-label limit.
	 */
	private int editingIndex=-1;
	private EditText inputEditText=null;
	private UserLabelPresenter presenter;
	private TextWatcher textWatcher=new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Grey confirm text means confirming will be refused: the input is empty, or five labels
		// are shown while not editing. With 5 labels and editingIndex -1 any text stays grey; once
		// a label is being edited, non-empty text turns it green.
		@Override
		public void afterTextChanged(Editable s) {
			int labelCount = 0;
			if (labelAdapter != null) {
				labelCount = labelAdapter.getItemCount();
			}
			if((TextUtils.isEmpty(inputEditText.getText()))
					|| (labelCount >= 5 && editingIndex == -1)) {
				confirmButton.setTextColor(ContextCompat.getColor(confirmButton.getContext(),R.color.gray_99));
			} else {
				confirmButton.setTextColor(ContextCompat.getColor(confirmButton.getContext(),R.color.green_68));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label_layout);
		init();
	}

	protected void init(){
		EventBusUtils.register(this);
		titleView=findViewById(R.id.tv_title_back);
		emptyView=findViewById(R.id.mTVEmpty);
		labelList = findViewById(R.id.rv_labels);
		titleView.setOnClickListener(this::onBackClicked);
		inputEditText=findViewById(R.id.input_txt);
		confirmButton=findViewById(R.id.input_cfm_btn);
		((Button)findViewById(R.id.btn_Save)).setOnClickListener(this::onSaveClicked);
		// loadUserLabels finishes the screen when there is no current user, but init still goes on
		// to create the presenter and listeners.
		loadUserLabels();
		presenter = new UserLabelPresenterImpl(this);
		bindClickListeners();
		inputEditText.addTextChangedListener(textWatcher);
	}

	private void bindClickListeners() {
		confirmButton.setOnClickListener(this::onConfirmClicked);
	}


	private void onBackClicked(View v) {
		finish();
	}

	private void onSaveClicked(View v) {
		saveLabels();
	}


	private void clearInput() {
		inputEditText.setText("");
		inputEditText.clearFocus();
	}

	/**
	 * Checks run in order: network, then the five-label limit when not editing, then non-blank
	 * trimmed text. The text is appended at the end of labelArray, and editing mode is reset.
	 */
	private void onConfirmClicked(View v) {
		getIBaseActivity().closeInput();
		if(!NetworkUtils.isNetWorkAvailable()) {
			getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.check_connection));
			return;
		}
		if(labelAdapter != null && labelAdapter.getItemCount() >= 5 && editingIndex == -1) {
			getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.label_count_over_limit));
			return;
		}
		String inputTxt = inputEditText.getText().toString().trim();
		if(TextUtils.isEmpty(inputTxt)) {
			getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.input_a_visible_char_at_least));
			return;
		}
		labelArray.add(inputTxt);
		refreshLabels(labelArray);
		clearInput();
		editingIndex = -1;
	}

	/**
	 * Tapping a label moves it into the input. The first array entry with equal content is
	 * removed, and editingIndex records the bean's index, so confirming re-adds it under the limit
	 * exemption.
	 */
	private void onLabelClicked(JSONArray labelArray, View v) {
		if (v.getTag() instanceof LabelInfoBean) {
			LabelInfoBean bean = (LabelInfoBean) v.getTag();
			inputEditText.setText(bean.getContent());
			editingIndex = bean.getIndex();
			labelArray.remove(bean.getContent());
			refreshLabels(labelArray);
			inputEditText.requestFocus();
		}
	}

	/**
	 * The delete button's tag holds the position; intValue makes remove work by index rather than
	 * by value.
	 */
	private void onLabelDeleteClicked(JSONArray labelArray, View v) {
		if (v.getTag() instanceof Integer) {
			labelArray.remove(((Integer)v.getTag()).intValue());
			refreshLabels(labelArray);
		}
	}

	/**
	 * Clears and refills labelArray instead of replacing it, so the adapter listeners, which hold
	 * this same array object, keep seeing the current list.
	 */
	private void loadUserLabels(){
		User user= UserManager.getInstance().getUserMe();
		if(user==null){
			finish();
			return;
		}
		label=user.getLabel();
		labelArray.clear();
		labelArray.addAll(user.getLabelArray());
		refreshLabels(labelArray);

	}

	/**
	 * With an empty array only the empty view shows. The first non-empty call creates the adapter,
	 * click listeners, divider and layout manager; later calls pass the new items to addData.
	 */
	private void refreshLabels(JSONArray labelArray) {
		if (labelArray.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			labelList.setVisibility(View.GONE);
		} else {
			int size = labelArray.size();
			emptyView.setVisibility(View.GONE);
			labelList.setVisibility(View.VISIBLE);
			ArrayList<String> items = new ArrayList<>(labelArray.size());
			for (int i = 0; i < size; i++) {
				items.add(labelArray.getString(i));
			}
			if (labelAdapter == null) {
				labelAdapter = new LabelAdapter(this,true);
				labelAdapter.addData(items);
				labelList.setAdapter(labelAdapter);
				labelAdapter.setOnItemClickListener(view -> onLabelClicked(labelArray, view));
				labelAdapter.setOnDeleteClickListener(view -> onLabelDeleteClicked(labelArray, view));
				RecyclerViewItemDecoration.DividerBuilder builder = RecyclerViewItemDecoration.DividerBuilder.newBuilder();
				builder.setColor(R.color.white).setHeight(8)
						.setMarginLeft(getResources().getDimensionPixelSize(R.dimen.label_item_ml))
						.setMarginRight(getResources().getDimensionPixelSize(R.dimen.label_item_mr));
				RecyclerViewItemDecoration decoration = new RecyclerViewItemDecoration(this, builder.build());
				labelList.addItemDecoration(decoration);
				labelList.setLayoutManager(new LinearLayoutManager(this));
			} else {
				labelAdapter.addData(items);
			}
		}
	}

	private void saveLabels(){
		// Sends the working array; on success handleUpdateSuccess closes the screen, while a
		// failure leaves it open.
		presenter.updateLabel(this.labelArray);
	}

	@Override
	public IBaseActivity getIBase() {
		return getIBaseActivity();
	}

	@Override
	public void handleUpdateSuccess() {
		finish();
	}

	@Override
	public void handleUpdateFailed(Throwable t) {

	}

	@Override
	protected void onDestroy() {
		// Matches the register call in init.
		EventBusUtils.unregister(this);
		getIBaseActivity().dismissPGDialog();
		super.onDestroy();
	}
	@Subscribe(threadMode= ThreadMode.MAIN)
	public void onEventMainThread(UserUpdateEvent event){
		final User user = event.user;
		if(user==null){
			return;
		}
		// Updates for any other user are ignored.
		if(!AppConfigManager.getInstance().getUsername().equals(user.getName())){
			return;
		}
		String newLabel = user.getLabel();
		boolean labelChanged = true;
		if (label == null && newLabel == null) {//前后都未设置标签
			labelChanged = false;
		} else if (label == null && newLabel != null) {//前未设置标签，后有设置标签，说明更新了
			labelChanged = true;
		} else if (label != null && newLabel == null) {//前设置标签，后未设置标签
			labelChanged = true;
		} else {//前后都设置标签
			labelChanged = !label.equals(newLabel);
		}
		// A change reloads from the user record, which drops unsaved local edits.
		if (labelChanged) {
			loadUserLabels();
		}
	}
}
