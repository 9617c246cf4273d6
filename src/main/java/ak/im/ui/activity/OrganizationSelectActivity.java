/*
 * Shows an organization tree one level at a time so the user can pick one organization.
 * OrgSelectPresenterImpl runs the queries and calls back through the OrgSelectView methods.
 * Tapping an item that has children asks the presenter for that level, while tapping a leaf picks
 * it; ticking a checkbox shows a confirm bar that picks the adapter's selected item. A pick is
 * posted on EventBus, as a ChooseDepartmentEvent when the purpose extra is "choose_department" and
 * otherwise as an OrganizationEvent of type TYPE_ORG_SELECTED, and then the screen closes.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.OrganizationBean;
import ak.im.sdk.manager.AKeyManager;
import im.ui.view.OrganizationSelectAdapter;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import app.presenter.impl.OrgSelectPresenterImpl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import event.OrganizationEvent;
import event.ChooseDepartmentEvent;

import contract.OrgSelectView;

import java.util.ArrayList;

import presenter.OrgSelectPresenter;

public class OrganizationSelectActivity extends SwipeBackActivity implements OrgSelectView {
    private TextView backButton;
    private RecyclerView recyclerView;
    private String TAG = OrganizationSelectActivity.class.getSimpleName();
    private OrgSelectPresenter presenter;
    private OrganizationSelectAdapter orgAdapter;
    private View ensureLayout;
    private TextView selectedOrgTextView;
    private String purpose;//"choose_department"
    private View emptyView;//empty view

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_select_layout);
        init();
    }

    /**
     * Shows the confirm bar, labelled with the organization's department display name.
     */
    private void showSelectedOrg(OrganizationBean selectedOrg) {
        //显示确定操作
        ensureLayout.setVisibility(View.VISIBLE);
        selectedOrgTextView.setText(selectedOrg.getmDepartmentDisplayName());

    }

    private void hideEnsureLayout() {
        ensureLayout.setVisibility(View.GONE);
    }

    private void init(){
        //获取启动目的数据
        Intent intent = getIntent();
        if(intent!=null){
            purpose = intent.getStringExtra("purpose");
        }
        recyclerView = (RecyclerView)findViewById(R.id.organization_recycler_view);
        ensureLayout = findViewById(R.id.select_ensure_layout);
        emptyView = findViewById(R.id.empty_view);
        selectedOrgTextView = (TextView)findViewById(R.id.selected_org_txt);
        backButton = (TextView)findViewById(R.id.back_btn);
        backButton.setOnClickListener((v)->onBackClick(v));
        findViewById(R.id.back_root).setOnClickListener((v)->onBackRootClick(v));
        findViewById(R.id.ensure_choose_org).setOnClickListener((v)->onEnsureClick(v));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        presenter = new OrgSelectPresenterImpl(this,this);
        // Starts with a null parent; later calls pass the tapped organization to list its
        // children.
        presenter.queryOrgs(null);//查询实体信息
        applyTitleTheme();
    }

    private void onBackClick(View v){
        presenter.handleBack();
    }

    private void onBackRootClick(View v){
        presenter.handleOrgBack();
    }

    /**
     * Does nothing until the list has loaded and an item has been ticked.
     */
    private void onEnsureClick(View v){
        if(null==orgAdapter){
            return;
        }
        OrganizationBean selectedOrg = orgAdapter.getSelectedOrg();
        if(selectedOrg==null){
            return;
        }
        handleOrgChosen(selectedOrg);
    }

    /**
     * Virtual organizations cannot be picked; the toast leaves the screen open so the user can
     * choose again.
     */
    private void handleOrgChosen(OrganizationBean chosenOrg){
        if(null==chosenOrg){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.invalid_ip_org));
            return;
        }
        if(chosenOrg.isVirtual()){
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.forbidden_choose_org));
            return;
        }
        // Only the event type depends on the purpose; either way the screen then finishes.
        if("choose_department".equals(purpose)){
            ChooseDepartmentEvent event = new ChooseDepartmentEvent(chosenOrg);
            EventBusUtils.sendEvent(event);
        }else{
            OrganizationEvent event = new OrganizationEvent(chosenOrg,null);
            event.type = OrganizationEvent.TYPE_ORG_SELECTED;
            EventBusUtils.sendEvent(event);
        }
        finish();
    }

    /**
     * Item views carry their OrganizationBean as the tag. An organization with at least one child
     * id opens as a new level instead of being picked, so tapping can only pick leaves.
     */
    private void onOrgItemClick(View v){
        Object tag = v.getTag();
        if(tag instanceof OrganizationBean){
            OrganizationBean org = (OrganizationBean)tag;
            int childSize = org.getChildIds().size();
            if(childSize>0){//favor enter into check for organization children
                presenter.queryOrgs(org);
            }else{//choose org to be display
                handleOrgChosen(org);
            }
        }
    }

    /**
     * The checkbox view carries the organization as its tag and its adapter position under the
     * R.id.checkbox_img key. The click flips that position's state, showing the confirm bar when
     * the box becomes ticked and hiding it when it is unticked.
     */
    private void onCheckBoxClick(View cb){
        Object o = cb.getTag();
        if(!(o instanceof OrganizationBean)){
            Log.w(TAG,"o is not org ");
            return;
        }
        int pos = (Integer)cb.getTag(R.id.checkbox_img);
        //这里设置checkbox状态
        final boolean isSel = orgAdapter.isSelected(pos);
        orgAdapter.setSelected(pos,!isSel);
        if(!isSel){
            showSelectedOrg((OrganizationBean)o);
        }else{
            hideEnsureLayout();
        }
    }

    private void applyTitleTheme() {
        View titlelayout = findViewById(R.id.title_layout);
        View backRoot =findViewById(R.id.back_root);
        if (AKeyManager.isSecurity()) {
            titlelayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            backRoot.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titlelayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            backRoot.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Lets the presenter close the screen through OrgSelectView.
     */
    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Tells the presenter the screen is going away before the activity is torn down.
        presenter.destroy();
        super.onDestroy();
    }

    /**
     * A failed query only removes the progress dialog; the list keeps showing the previous level.
     */
    @Override
    public void refreshViewAfterQueryFailed() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void refreshViewAfterQuerySuccess(ArrayList<OrganizationBean> data) {
        getIBaseActivity().dismissPGDialog();
        if(null==data){
            Log.w(TAG,"illegal list");
            return;
        }
        for(OrganizationBean org:data){
            Log.i(TAG,"org name:"+org.getDisplayName()+",priority:"+org.getmPriority());
        }
        // An empty level hides the list and shows the empty view instead.
        if(data.size()==0){
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // The adapter is built on the first non-empty result, together with its click listeners;
        // later levels reuse it by replacing its data.
        if(orgAdapter==null){
            orgAdapter = new OrganizationSelectAdapter(data,this,
                    0);
            orgAdapter.setmItemClickListener((v)->onOrgItemClick(v));
            orgAdapter.setCheckBoxListener((v)->onCheckBoxClick(v));
            recyclerView.setAdapter(orgAdapter);
        }else{
            orgAdapter.setData(data);
            orgAdapter.notifyDataSetChanged();
        }
    }
}
