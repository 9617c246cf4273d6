/*
 * Lets the user look up application records by phone number and ID number, acting as the
 * ApplyInfoView for an ApplyInfoPresenter. onCreate creates the presenter and queries at once when
 * both values arrive in the intent extras. initView fills the two fields from the same extras and
 * wires the query button to send the trimmed field text. The presenter then calls back: a success
 * fills the list and hides the form, and a failure hides the list.
 */
package ak.im.ui.activity;

import ak.im.module.ApplyItem;
import ak.im.module.IDNOInputFilter;
import im.ui.view.RecyclerViewItemDecoration;
import im.ui.view.ApplyInfoAdapter;
import app.im.R;
import app.presenter.impl.ApplyInfoPresenterImpl;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import iview.ApplyInfoView;

import java.util.ArrayList;

import contract.ApplyInfoPresenter;

public class QueryApplyActivity extends SwipeBackActivity implements ApplyInfoView {

    private TextView titleBackView = null;

    private EditText phoneEdit = null;

    private EditText idEdit = null;

    private Button queryButton = null;

    private RecyclerView applyListView;

    private ApplyInfoAdapter applyAdapter;

    private ApplyInfoPresenter queryPresenter ;

    @Override
    public void displayOperationView () {
        this.idEdit.setVisibility(View.VISIBLE);
        this.queryButton.setVisibility(View.VISIBLE);
        this.phoneEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public String getID () {
        // The text is trimmed and never null, so blank fields reach the presenter as empty
        // strings.
        return this.idEdit.getText().toString().trim();
    }

    @Override
    public String getPhone () {
        return this.phoneEdit.getText().toString().trim();
    }

    @Override
    public void hideOperationView () {
        this.idEdit.setVisibility(View.GONE);
        this.queryButton.setVisibility(View.GONE);
        this.phoneEdit.setVisibility(View.GONE);
    }

    @Override
    public void initView () {
        this.titleBackView = (TextView) findViewById(R.id.tv_title_back);
        this.phoneEdit = (EditText) findViewById(R.id.et_phone);
        this.idEdit = (EditText) findViewById(R.id.et_id_no);
        IDNOInputFilter inputFilter = new IDNOInputFilter();
        // Filters apply in array order: IDNOInputFilter runs first, then input is capped at 18
        // characters.
        idEdit.setFilters(new InputFilter[]{inputFilter,new InputFilter.LengthFilter(18)});
        this.queryButton = (Button) findViewById(R.id.btn_query);
        // Each tap sends the current field text, so edits made after a prefill are used.
        this.queryButton.setOnClickListener((v) -> {
            String targetPhone = getPhone();
            String targetID = getID();
            queryPresenter.queryApplyInfo(targetPhone, targetID);
        });
        applyListView = findViewById(R.id.rv_apply_info);
        RecyclerViewItemDecoration itemDecoration = new RecyclerViewItemDecoration(this);
        applyListView.addItemDecoration(itemDecoration);
        this.titleBackView.setOnClickListener((v) -> finish());

        // The prefill reads the same extras as onCreate, and each prefilled field puts its cursor
        // at the end of the text.
        Intent intent = getIntent();
        String phoneStr = intent.getStringExtra("phone_key");
        String idStr = intent.getStringExtra("id_key");
        boolean phoneNull = TextUtils.isEmpty(phoneStr);
        boolean idNull = TextUtils.isEmpty(idStr);
        if (!phoneNull) {
            phoneEdit.setText(phoneStr);
            phoneEdit.setSelection(phoneStr.length());
        }
        if (!idNull) {
            idEdit.setText(idStr);
            idEdit.setSelection(idEdit.getText().length());
        }
    }

    @Override
    public void onBackPressed () {
        // Back always returns RESULT_CANCELED with an empty intent, even after a successful query.
        Intent result = new Intent();
        QueryApplyActivity.this.setResult(RESULT_CANCELED, result);
        QueryApplyActivity.this.finish();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_apply);
        queryPresenter = new ApplyInfoPresenterImpl(this);
        Intent intent = getIntent();
        String phoneStr = intent.getStringExtra("phone_key");
        String idStr = intent.getStringExtra("id_key");
        boolean phoneNull = TextUtils.isEmpty(phoneStr);
        boolean idNull = TextUtils.isEmpty(idStr);
        // The automatic query runs only when both extras are non-empty; otherwise the user fills
        // the form and taps the query button.
        if (!phoneNull && !idNull) {
            queryPresenter.queryApplyInfo(phoneStr, idStr);
        }
    }

    @Override
    protected void onDestroy () {
        // The presenter is released and any progress dialog still showing is closed before the
        // base class teardown.
        queryPresenter.destroy();
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    @Override
    public void refreshUIAfterQueryFailed () {
        this.applyListView.setVisibility(View.GONE);
    }

    @Override
    public void refreshUIAfterQuerySuccess (ArrayList<ApplyItem> applyItems) {
        if(applyAdapter == null){
            applyAdapter = new ApplyInfoAdapter(this, applyItems);
            applyListView.setLayoutManager(new LinearLayoutManager(this));
            applyListView.setAdapter(applyAdapter);
            applyListView.setVisibility(View.VISIBLE);
            hideOperationView();
            getIBaseActivity().closeInput();
        }else{
            applyAdapter.refresh(applyItems);
        }
    }
}
