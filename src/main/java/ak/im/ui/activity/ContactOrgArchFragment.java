/*
 * Shows the user's contacts as an expandable list with three sections: groups the user owns,
 * groups the user has joined, and a contacts section. Above the list sit a header row (search,
 * address book, channel and bot entries) and a sticky overlay naming the section at the top.
 * onCreateView builds the views and calls loadGroups, which creates the adapter. Group and contact
 * reloads post a ContactRefreshEvent; refreshContact applies such an event to the sections and the
 * adapter. Broadcasts arrive through a receiver registered while the fragment is resumed, and
 * pull-to-refresh reloads organization data through ContactsRefreshObserver.
 */
package ak.im.ui.activity;

import ak.im.module.Group;
import ak.im.module.Notice;
import ak.im.module.OrgNode;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import app.im.BroadcastActions;
import app.im.R;
import im.ui.view.ContactSection;
import im.ui.view.OrgArchRootAdapter;
import im.ui.view.TestView;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GroupOrderComparator;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.baoyz.widget.PullRefreshLayout;

import app.event.ComposedGroupAvatarEvent;
import event.ContactRefreshEvent;
import event.FriendSyncFinishEvent;
import app.event.GroupInfoChangedEvent;
import event.GroupRefreshEvent;
import app.event.UserChangedEvent;
import event.UserDeleteEvent;
import event.UserInfoChangedEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import listener.NoDoubleClickListener;

import flavor.BuildFlavor;

import rx.RxObserver;

public class ContactOrgArchFragment extends BaseFragment   {
    PullRefreshLayout refreshLayout;
    private TestView contactsList = null;
    private View headerView = null;
    private ImageView newContacterImg = null;
    private AKeyDialog dialog;
    private LinearLayout topGroupLayout;
    private TextView groupCategoryName;
    /**
     * Height in pixels of the last section row measured by updateGroupHeader; while it is still 0
     * the overlay is not repositioned.
     */
    private int groupHeaderHeight;
    /**
     * The item lists handed to the group sections in refreshContact; they are cleared and refilled
     * in place, so the sections keep holding these same list objects.
     */
    private List joinedContacts = new ArrayList();
    private List ownedContacts = new ArrayList();
    /**
     * Replaced as a pair by prepareOwnedGroups on the io thread and null until its first run,
     * which refreshContact checks for.
     */
    private List ownedGroups,otherGroups;
    /**
     * The adapter's sections in fixed order: index 0 owned groups, 1 joined groups, 2 contacts;
     * updateGroupHeader, handleUserDeleteEvent and the notifyDataChangedByChild calls rely on
     * these indices.
     */
    List sections = new ArrayList();
    ContactSection ownedGroupsSection = new ContactSection();
    ContactSection joinedGroupsSection = new ContactSection();
    ContactSection linkmanSection = new ContactSection();
    private IBaseActivity baseActivity;

    /**
     * Set in onCreateView and cleared in onDestroy; refreshContacts posts nothing while it is
     * false.
     */
    private boolean resumed = false;
    /**
     * Non-null only while registered: registerGroupReceiver uses null to avoid registering twice,
     * and onPause resets it.
     */
    private GroupChangeReceiver groupReceiver = null;
    private GroupOrderComparator groupComparator;
    private Context activityContext;
    /**
     * Section index currently named by the sticky overlay, or -1 for none; the overlay's text and
     * click listener are rebound only when this changes.
     */
    private int expandedGroupPosition = -1;

    private OrgArchRootAdapter orgAdapter;
    private View rootView;

    /**
     * Base titles without counts, set in loadGroups's onNext before the adapter is created, so
     * refreshContact, which stops while the adapter is null, always finds them filled.
     */
    private String joinedGroupsTitle ="";
    private String ownedGroupsTitle ="";

    // the new-contact indicator is shown only once after sign up
    boolean signUpIndicatorShown = false;

    /**
     * Called from both onCreateView and onResume, so the first onResume after creation finds a
     * receiver already present and does nothing.
     */
    private void registerGroupReceiver() {
        if (null == groupReceiver) {
            groupReceiver = new GroupChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BroadcastActions.ACTION_USER_DELETED);
            filter.addAction(BroadcastActions.ACTION_SERVICE_INIT);
            filter.addAction(BroadcastActions.ACTION_SUBSCRIPTION);
            filter.addAction(BroadcastActions.ACTION_GROUP_CHANGED);
            filter.addAction(BroadcastActions.ACTION_AKEY_STATUS_UPDATE);
            GardeRexUtils.registerNewReceiver(activityContext, groupReceiver, filter);
        }
    }

    /**
     * Reads all groups on the calling thread, splits and sorts them on io, then on the main thread
     * rebuilds the three sections with counts, creates a fresh adapter and wires the click,
     * long-click and scroll listeners; each call replaces the previous adapter.
     */
    private void loadGroups() {
        final ArrayList<Group> ownedGroups = GroupManager.getInstance().getAllGroup();
        Observable.just("join")
                .map(item -> partitionGroups(ownedGroups, item))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<GroupPartition>() {
                    @Override
                    public void onNext(GroupPartition gp) {
                        // Cleared first so that repeated calls still leave exactly three sections,
                        // in owned, joined, contacts order.
                        sections.clear();
                        joinedGroupsTitle= ResourceUtils.getString(activityContext,R.string.contacts_groups_in);

                        joinedGroupsSection.setTitle(joinedGroupsTitle + " (" + gp.joinedGroups.size() + ")");
                        joinedGroupsSection.setItems(gp.joinedGroups);
                        ownedGroupsTitle= ResourceUtils.getString(activityContext,R.string.contacts_groups_own);
                        ownedGroupsSection.setTitle(ownedGroupsTitle + " (" + gp.ownedGroups.size() + ")");
                        ownedGroupsSection.setItems(gp.ownedGroups);

                        // The contact count from UserManager is followed directly by the value of
                        // showContacrsUi, both inside the parentheses.
                        linkmanSection.setTitle(ResourceUtils.getString(activityContext,R.string.contacts_linkman) + " (" + UserManager.getInstance().getContactCount()+ AppConfigManager.getInstance().showContacrsUi() + ")");

                        sections.add(ownedGroupsSection);
                        sections.add(joinedGroupsSection);
                        sections.add(linkmanSection);

                        // 创建adapter
                        orgAdapter = new OrgArchRootAdapter(activityContext);
                        orgAdapter.setData(sections);
                        // Captured as a final local so the click listener below can use it; with
                        // the three sections added above it is 3.
                        final int sectionCount = sections.size();
                        contactsList.setAdapter(orgAdapter);
                        // The single-open handler is installed only when either group section
                        // holds more than 50 items; with 60 owned groups, tapping the joined
                        // section expands it and collapses the owned one. Returning true skips the
                        // list's default expand handling. Otherwise the list keeps its default
                        // behaviour.
                        if (ownedGroupsSection.items.size() > 50 || joinedGroupsSection.items.size() > 50) contactsList.setOnGroupClickListener(
                                new ExpandableListView.OnGroupClickListener() {
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        if (contactsList.isGroupExpanded(groupPosition)) {
                                            contactsList.collapseGroup(groupPosition);
                                        } else {
                                            contactsList.expandGroup(groupPosition);
                                        }
                                        for (int i = 0; i < sectionCount; i++) {
                                            if (i != groupPosition){
                                                contactsList.collapseGroup(i);
                                            }
                                        }
                                        return true;
                                    }
                                }
                        );
                        orgAdapter.setOnClickListener(itemClickListener);
                        orgAdapter.setOnLongClickListener(itemLongClickListener);
                        // The overlay tracks the list only while a scroll is in motion; when idle,
                        // it is merely hidden if the top row is flat position 0, which is the
                        // header view.
                        contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                            boolean scrolling = false;
                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                ExpandableListView l = (ExpandableListView) view;
                                // Flat position of the row under the list's top-left corner, or -1
                                // when no row is there.
                                int pos = view.pointToPosition(0, 0);
                                if (!scrolling){
                                    if (pos == 0){
                                        topGroupLayout.setVisibility(View.GONE);
                                    }
                                    return;
                                }
                                updateGroupHeader(l, pos);
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                // Zero is AbsListView's idle state, so touch scrolling and
                                // flinging both count as scrolling.
                                scrolling = scrollState != 0;
                            }
                        });
                    }
                });
    }
    /**
     * Carries the two sorted lists from the io thread to the main-thread callback in loadGroups.
     */
    private static class GroupPartition {
        List joinedGroups;
        List ownedGroups;
    }
    /**
     * A group goes to owned only when the current username equals its owner; any other, including
     * one with a null owner, goes to joined. Each list is then sorted with groupComparator on its
     * own.
     */
    private GroupPartition partitionGroups(ArrayList<Group> groups, String item) {
        GroupPartition gp = new GroupPartition();
        String username = AppConfigManager.getInstance().getUsername();
        gp.joinedGroups = new ArrayList();
        gp.ownedGroups = new ArrayList();
        for (Group g : groups) {
            if (username.equals(g.getOwner())) {
                gp.ownedGroups.add(g);
            } else {
                gp.joinedGroups.add(g);
            }
        }
        Collections.sort(gp.joinedGroups, groupComparator);
        Collections.sort(gp.ownedGroups, groupComparator);
        return gp;
    }


    /**
     * The row's data is the tag on its name view, looked up as contact_name_txt with name as
     * fallback. A User opens the profile screen when the JID is the current user's, otherwise the
     * user info screen with that JID. A Group opens its chat by group name with CLEAR_TOP. Any
     * other tag does nothing.
     */
    private void onItemClick(View v) {
        View nameTxt = v.findViewById(R.id.contact_name_txt);
        if (nameTxt == null){
            nameTxt = v.findViewById(R.id.name);
        }
        Object d = nameTxt.getTag();
        if (d instanceof User) {
            Intent intent = new Intent();
            if (UserManager.getInstance().isUserMebyJID(((User)d).getJID())) {
                intent.setClass(activityContext, ProfileActivity.class);
            } else {
                intent.setClass(activityContext, UserInfoActivity.class);
                intent.putExtra("aim_user", ((User)d).getJID());
            }
            activityContext.startActivity(intent);
        } else if (d instanceof Group) {
            Intent intent = new Intent();
            intent.setClass(activityContext, GroupChatActivity.class);
            intent.putExtra("message.prop.chattype", "group");
            intent.putExtra("aim_group", ((Group)d).getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
            startActivity(intent);
        }
    }

    /**
     * The come argument is only logged. The method does no UI work; it posts a type 0 event, which
     * refreshContact treats as a contact-count refresh, and nothing at all until the view has been
     * created or after onDestroy.
     */
    final void refreshContacts(String come){
        Log.i("ContactOrgArchFragment" , "start prepare contacts data,come:" + come);
        Log.i("ContactOrgArchFragment" , "run in thread:" + Thread.currentThread().getName());
        if (!resumed){
            return;
        }
        //send event
        EventBusUtils.sendEvent(new ContactRefreshEvent(0));
    }

    @SuppressLint("CheckResult")
    private void refreshOrganization(){
        EnterpriseManager.getInstance().queryOrganizationFromServer().map(o->{
            EnterpriseManager.getInstance().inflateOrganizationData(o,true);
            return o;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ContactsRefreshObserver(this));
    }
    private void onSearchClick(View v) {
        // Opening search hides the new-contact indicator that refreshContact may have shown after
        // sign up.
        newContacterImg.setVisibility(View.GONE);
        String searchHint = ResourceUtils.getString(activityContext,R.string.search_hint);
        GardeRexUtils.startSearchActivity(getActivity(), "user_search", true, searchHint);
    }
    private void onAddressBookClick(View v){
        Intent intent = new Intent();
        intent.setClass(activityContext, AddressBookActivity.class);
        startActivity(intent);
    }
    /**
     * Runs on io. It fills new lists and then assigns them to the shared fields, sorting before
     * splitting so both keep comparator order. A group counts as owned when its owner equals the
     * current username. It emits otherGroups once, then completes.
     */
    private void prepareOwnedGroups(ObservableEmitter<List<Group>> emitter) {
        ArrayList<Group> allGroups = GroupManager.getInstance().getAllGroup();
        Collections.sort(allGroups,groupComparator);
        List<Group> owned = new ArrayList<Group>();
        List<Group> other = new ArrayList<Group>();

        for (Group group: allGroups) {
            if (AppConfigManager.getInstance().getUsername().equals(group.getOwner())) {
                owned.add(group);
            } else {
                other.add(group);
            }
        }
        ownedGroups = owned;
        otherGroups = other;
        emitter.onNext(other);
        emitter.onComplete();
    }


    private void onBotClick(View view) {
        GardeRexUtils.startBotListActivity(getActivity());
    }
    private void onChannelClick(View v) {
        GardeRexUtils.startChannelListActivity(getActivity());
    }
    /**
     * Collapses the section the overlay currently names and hides the overlay until the next
     * scroll update shows it again.
     */
    private void onGroupHeaderClick(ExpandableListView l, View v) {
        l.collapseGroup(expandedGroupPosition);
        topGroupLayout.setVisibility(View.GONE);
    }
    private void scrollToTop() {
        contactsList.smoothScrollToPosition(0);
    }

    /**
     * Observer of the latest group load; loadGroupSection disposes a pending one first, so only
     * the newest load triggers a refresh event.
     */
    private RxObserver groupsDisposable2;
    /**
     * The observer posts ContactRefreshEvent(1) and carries no data itself; refreshContact reads
     * the ownedGroups and otherGroups fields that prepareOwnedGroups assigned before emitting.
     */
    private void loadGroupSection(String come) {
        Log.i("ContactOrgArchFragment","start prepare contacts group date,come:" + come);
        if (groupsDisposable2 != null && !groupsDisposable2.isDisposed()){
            Log.i("ContactOrgArchFragment","subscriber exited,so un subscribe:" + come);
            groupsDisposable2.dispose();
        }else{
            Log.i("ContactOrgArchFragment","go to subscribe:" + come);
        }
        groupsDisposable2 = new RxObserver<List<Group>>() {
            @Override
            public void onComplete() {
                Log.i("ContactOrgArchFragment",  "load session complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w("ContactOrgArchFragment",  "load-session-error");
            }

            @Override
            public void onNext(List<Group> groups) {
                Log.i("ContactOrgArchFragment" ,  "groups get over");
                if (groups != null) {
                    Log.i("ContactOrgArchFragment" ,  "group size:" + groups.size());
                } else {
                    Log.w("ContactOrgArchFragment" ,  "group size is 0");
                }
                EventBusUtils.sendEvent(new ContactRefreshEvent(1));
            }
        };
        // subscribeOn places prepareOwnedGroups on io wherever it appears in the chain, and
        // observeOn delivers onNext on the main thread.
        Observable.create(this::prepareOwnedGroups)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(groupsDisposable2);
    }
    /**
     * Run after a data change so the overlay picks up new titles and positions without waiting for
     * a scroll.
     */
    private void updateStickyHeader() {
        int pos = contactsList.pointToPosition(0, 0);
        if (pos == 0){
            topGroupLayout.setVisibility(View.GONE);
        }
        updateGroupHeader(contactsList, pos);
    }
    /**
     * Sets the overlay's visibility, its title and its vertical offset from the row at the top of
     * the list. A pos of -1 means no row there, and nothing changes.
     */
    private void updateGroupHeader(ExpandableListView l, int pos) {
        if (pos == -1){
            return;
        }
        // hide header if it's not group view
        long pp = l.getExpandableListPosition(pos);
        // A row that is not a child unpacks to child -1; a row outside the sections, such as the
        // header view, also unpacks to group -1.
        int childPos = ExpandableListView.getPackedPositionChild(pp);
        int groupPos = ExpandableListView.getPackedPositionGroup(pp);

        if (childPos == -1) {
            // getChildAt takes an index among the visible children, so the first visible flat
            // position is subtracted.
            View v = l.getChildAt(pos - l.getFirstVisiblePosition());
            groupHeaderHeight = v.getHeight();
            if (groupPos == -1) {
                topGroupLayout.setVisibility(View.GONE);
            } else {
                topGroupLayout.setVisibility(View.VISIBLE);
            }
        } else {
            topGroupLayout.setVisibility(View.VISIBLE);
        }

        // No section row has been measured yet, so no offset can be worked out.
        if (groupHeaderHeight == 0) {
            return;
        }
        if (groupPos != expandedGroupPosition) {
            expandedGroupPosition = groupPos;
            if (groupPos > -1) {
                groupCategoryName.setText(((ContactSection)sections.get(groupPos)).getTitle());
                // The index is stored as a tag so handleUserDeleteEvent can fetch that section's
                // updated title later.
                groupCategoryName.setTag(Integer.valueOf(groupPos));
            }
            topGroupLayout.setOnClickListener(v ->onGroupHeaderClick(l,v));
        }
        if (expandedGroupPosition == -1) {
            return;
        }

        int childHeight = 0;
        int groupHeight = groupHeaderHeight;
        // Looks at the row just below the overlay's height to see whether the next section is
        // pushing up into it.
        int nextPos = l.pointToPosition(0, groupHeight);
        if (nextPos == -1) {
            return;
        }
        long nextPP = l.getExpandableListPosition(nextPos);
        int nextGroupPos = ExpandableListView.getPackedPositionGroup(nextPP);
        // When that row starts a different section, its top decides how much of the overlay stays
        // visible; within the same section the full height stays.
        if (nextGroupPos != expandedGroupPosition) {
            View nextTopChild = l.getChildAt(nextPos - l.getFirstVisiblePosition());
            childHeight = nextTopChild.getTop();
        } else {
            childHeight = groupHeight;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) topGroupLayout.getLayoutParams();
        // With a section row height of 120 and the next section's row top at 80, the margin is
        // -(120 - 80) = -40, so the overlay slides up 40 pixels. Within the same section the
        // margin is 0.
        lp.topMargin = -(groupHeaderHeight - childHeight);
        topGroupLayout.setLayoutParams(lp);
    }

    /**
     * These three hooks ignore their arguments and only request a contacts refresh.
     */
    protected void onPresenceChanged() {
        refreshContacts("changePresenceReceive");
    }

    protected void onUserDeleted(String userJID) {
        refreshContacts("deleteUserReceive");
    }

    protected void onSubscriptionReceived(Notice notice) {
        refreshContacts("subscripUserReceive");
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("ContactOrgArchFragment" , "on attach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement IBaseActivityProvider; any other host makes this cast
        // throw ClassCastException.
        baseActivity = ((IBaseActivityProvider) getActivity()).getIBaseActivity();
        Log.i("ContactOrgArchFragment" , "on create");
    }

    private View.OnClickListener itemClickListener = v -> ContactOrgArchFragment.this.onItemClick(v);

    /**
     * Order matters here: the list, overlay and header views are looked up before loadGroups,
     * whose callback uses them. The header is added before the adapter is set. resumed is set
     * before refreshContacts so that the first call is not dropped. An event handled before
     * loadGroups has created the adapter is still ignored by refreshContact.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("ContactOrgArchFragment", "ContactsFragment onCreateView");
        activityContext = getActivity();
        rootView = inflater.inflate(R.layout.org_ach_contacts, container, false);
        refreshLayout = rootView.findViewById(R.id.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setOnRefreshListener(() -> refreshOrganization());

        groupComparator = new GroupOrderComparator();

        contactsList = rootView.findViewById(R.id.contacts_list);
        contactsList.setGroupIndicator(null);
        contactsList.setDivider(getResources().getDrawable(R.color.transparent_absolute));
        groupCategoryName = rootView.findViewById(R.id.group_category_name);
        topGroupLayout = rootView.findViewById(R.id.topGroup);
        headerView = LayoutInflater.from(activityContext).inflate(
                R.layout.contacts_header, null);
        newContacterImg = headerView.findViewById(R.id.user_new_contacter_img);

        refreshHead();
        View addUserLayout = headerView.findViewById(R.id.add_user_layout);
        addUserLayout.setOnClickListener(v -> onSearchClick(v));
        // The address book row is hidden for the teleme flavor or when the config disables it,
        // though its click listener is set either way; showContactsView later re-checks only the
        // config flag.
        if (BuildFlavor.isFlavor("teleme")){
            headerView.findViewById(R.id.address_book_tv).setVisibility(View.GONE);
        }else if(!AppConfigManager.getInstance().isShowAddress()){
            headerView.findViewById(R.id.address_book_tv).setVisibility(View.GONE);
        }
        headerView.findViewById(R.id.address_book_tv).setOnClickListener(this::onAddressBookClick);
        // Added as a non-selectable header with no data, so it sits at flat position 0, which the
        // scroll code treats as the top.
        contactsList.addHeaderView(headerView, null, false);
        loadGroups();
        resumed = true;
        registerGroupReceiver();
        refreshContacts("onResume");
        loadGroupSection("onResume");
        return rootView;
    }
    @SuppressLint("CheckResult")
    public void refreshContact(ContactRefreshEvent event){
        Log.i("ContactOrgArchFragment", "receive one event in thread should be main,it is:" + Thread.currentThread().getName() + ",type:" + event.getType());
        if (orgAdapter == null){
            Log.w("ContactOrgArchFragment", "adapter is null do not continue");
            return;
        }
        // Shows the new-contact indicator at most once per fragment instance after sign up, and
        // hides it whenever the user did not sign up.
        if (AppConfigManager.getInstance().isSignUp()) {
            if (!signUpIndicatorShown) {
                signUpIndicatorShown=true;
                newContacterImg.setVisibility(View.VISIBLE);
            }
        } else {
            newContacterImg.setVisibility(View.GONE);
        }
        // Copying into the section-owned lists keeps them apart from the fields prepareOwnedGroups
        // replaces on io.
        if (1==event.getType()){
            joinedContacts.clear();
            if (null != this.otherGroups) {
                joinedContacts.addAll(this.otherGroups);
            }
            ownedContacts.clear();
            if (null != this.ownedGroups) {
                ownedContacts.addAll(this.ownedGroups);
            }
            int joinSize = joinedContacts.size() - ownedContacts.size();
            Log.i("ContactOrgArchFragment", "join size:" + joinSize);
            joinedGroupsSection.setTitle(
                    joinedGroupsTitle +
                            ResourceUtils.getString(activityContext,R.string.left_bracket_number_right_bracket,joinSize)
            );
            // Counts are formatted through the left_bracket_number_right_bracket string resource
            // and appended to the base titles saved by loadGroups.
            ownedGroupsSection.setTitle(
                    ownedGroupsTitle +
                            ResourceUtils.getString(activityContext,R.string.left_bracket_number_right_bracket,ownedContacts.size())
                    );
            // This title replaces the one set above: with 7 groups in joinedContacts, the joined
            // section shows its base title plus the formatted 7.
            joinedGroupsSection.setTitle(joinedGroupsTitle+ResourceUtils.getString(activityContext,R.string.left_bracket_number_right_bracket,joinedContacts.size()));
            joinedGroupsSection.setItems(joinedContacts);
            ownedGroupsSection.setItems(ownedContacts);
        }else if (event.getType()==0) {
            int contactSize = UserManager.getInstance().getContactCount();
            Log.i("ContactOrgArchFragment", "contact size:" + contactSize);
            linkmanSection.setTitle(ResourceUtils.getString(activityContext,R.string.contacts_linkman) + " (" + contactSize+ AppConfigManager.getInstance().showContacrsUi() + ")");
        }
        orgAdapter.notifyDataSetChanged(event.getType());
        updateStickyHeader();
    }

    @Override
    public void onDestroy() {
        Log.i("ContactOrgArchFragment" , "on destroy");
        super.onDestroy();

        // Cleared so that broadcasts or observer callbacks arriving after destruction no longer
        // post refresh events.
        resumed = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("ContactOrgArchFragment" , "on destroy view");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i("ContactOrgArchFragment" , "on detach");
    }

    /**
     * The receiver is unregistered and nulled so that onResume registers a fresh one. An open
     * long-press dialog is dismissed so it does not outlive the pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (groupReceiver != null) {
            activityContext.unregisterReceiver(groupReceiver);
        }
        groupReceiver = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerGroupReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A long press on a contact row opens a dialog offering friend deletion and remote destroy.
     * Group rows, rows without contact_name_txt and the assistant account consume the press
     * without a dialog. Any other tag is taken to be a User.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        // Deletion is requested by broadcasting ACTION_DELETE_CONTACT with the user's JID; the
        // confirmation alert is then dismissed.
        private void sendDeleteBroadcast(User user, View view){
            Intent deleteBroadcastIntent = new Intent(BroadcastActions.ACTION_DELETE_CONTACT);
            deleteBroadcastIntent.putExtra("delete_contact_msg_key",user.getJID());
            activityContext.sendBroadcast(deleteBroadcastIntent);
            baseActivity.dismissAlertDialog();
        }
        // In off-server mode it shows the server-off dialog and stops. Otherwise it asks for
        // confirmation, broadcasting the delete only when that is confirmed. The action dialog is
        // dismissed in both cases.
        private void confirmRemoteDestroy(User user,View view){
            if (AppConfigManager.getInstance().isOffServerModel()) {
                GardeRexUtils.showServerOffDialog(getContext());
                dialog.dismiss();
                return;
            }
            baseActivity.showTIPAlertDialog(ResourceUtils.getString(activityContext, R.string.dialog_group_destroy_alert)
                    , (view1) -> sendDeleteBroadcast(user,view1));
            dialog.dismiss();
        }
        @Override
        public boolean onLongClick(View v) {
            View nameView=v.findViewById(R.id.contact_name_txt);
            Log.i("ContactOrgArchFragment","long click event");
            if (nameView==null){
                Log.w("ContactOrgArchFragment","illegal ignore");
                return true;
            }
            Object tag=nameView.getTag();
            if (tag instanceof Group){
                Log.i("ContactOrgArchFragment","group long click");
                return true;
            }
            User user=(User)tag;
            if (GardeRexUtils.isAKeyAssistant(user.getJID())){
                Log.i("ContactOrgArchFragment","customer long click");
                return true;
            }

            LayoutInflater li = LayoutInflater.from(activityContext);
            View view = li.inflate(R.layout.contactor_delview, null);
            Button delBtn = (Button) view.findViewById(R.id.del_btn);
            delBtn.setText(ResourceUtils.getString(activityContext,R.string.delete_user));
            Button destoryAllBtn = (Button) view.findViewById(R.id.del_session_all_msg_btn);
            destoryAllBtn.setText(ResourceUtils.getString(activityContext,R.string.remote_destory));
            // Kept in a field so the button handlers and onPause can dismiss it; each long press
            // replaces it.
            dialog = new AKeyDialog(activityContext);

            dialog.setView(view)
                    .setViewWidth(236)
                    .setCanceledOnTouchOutside(true);
            dialog.show();
            delBtn.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    GardeRexUtils.deleteOneFriend(user,((IBaseActivityProvider) getActivity()).getIBaseActivity());
                    dialog.dismiss();
                }
            });
            destoryAllBtn.setOnClickListener((view1) ->confirmRemoteDestroy(user,view1) );
            // Button visibility follows the current user's role; with no role found, both buttons
            // keep their layout defaults. The flavor check after it can still hide remote destroy.
            Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
            if (role != null) {
                if (role.isAllow_delete_friend()) {
                    delBtn.setVisibility(View.VISIBLE);
                } else {
                    delBtn.setVisibility(View.GONE);
                }
                if (role.isAllow_remote_destroy()) {
                    destoryAllBtn.setVisibility(View.VISIBLE);
                } else {
                    destoryAllBtn.setVisibility(View.GONE);
                }
            } else {
                Log.d("ContactOrgArchFragment",  "the  role is null");
            }

            if (BuildFlavor.needHideRemote()){
                destoryAllBtn.setVisibility(View.GONE);
            }

            return true;
        }
    };

    /**
     * Maps the registered actions onto contact refreshes; a user-deleted broadcast passes on its
     * aim_user extra and a subscription broadcast its aim_notify notice, though both end in the
     * same refresh.
     */
    private class GroupChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Log.i("ContactOrgArchFragment" ,  "action:" + action);
            }
            if (BroadcastActions.ACTION_AKEY_STATUS_UPDATE.equals(action)) {
                refreshContacts("AKEY_STATUS_UPDATE");
            } else if (BroadcastActions.ACTION_USER_DELETED.equals(action)) {
                String from = intent.getStringExtra("aim_user");
                onUserDeleted(from);
            } else if (BroadcastActions.ACTION_SERVICE_INIT.equals(action)) {
                // Service init triggers a refresh only once MessageManager reports that it is
                // initialized.
                if (MessageManager.getInstance().isInit()) {
                    onPresenceChanged();
                }
            } else if (BroadcastActions.ACTION_SUBSCRIPTION.equals(action)) {
                Notice notice = intent.getParcelableExtra("aim_notify");
                onSubscriptionReceived(notice);
            }
        }
    }

    /**
     * Public and safe to call before the view exists, since it returns while the header is not
     * inflated. Channel and bot rows get click listeners only when the config supports them.
     */
    public void refreshHead(){
        if (this.headerView==null){
            return;
        }
        View channelInfo=this.headerView.findViewById(R.id.rl_channel);
        if(!AppConfigManager.isSupportChannel()) {
            channelInfo.setVisibility(View.GONE);
        }else{
            channelInfo.setVisibility(View.VISIBLE);
            channelInfo.setOnClickListener((v)->onChannelClick(v));
        }

        View botInfo=this.headerView.findViewById(R.id.rl_bot);
        if(!AppConfigManager.isSupportBot()) {
            botInfo.setVisibility(View.GONE);
        }else{
            botInfo.setVisibility(View.VISIBLE);
            botInfo.setOnClickListener((v)->onBotClick(v));
        }
    }

    /**
     * Delegates to the adapter and does nothing before loadGroups has created it.
     */
    public void refreshSingleUserOnlineStatus(String username){
        if (orgAdapter!=null){
            orgAdapter.refreshUserOnlineStatus(username);
        }
    }

    /**
     * Rebuilds the contacts section, index 2, from UserManager's organization list; a null user,
     * adapter or list leaves it unchanged.
     */
    @SuppressLint("CheckResult")
    public void handleUserInfoChangedEvent(UserInfoChangedEvent event) {
        if (event.user == null) {
            Log.w("ContactOrgArchFragment", "user is null");
            return;
        }
        if (orgAdapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not handle user info changed event");
            return;
        }
        Log.d("ContactOrgArchFragment" , "handleUserInfoChangedEvent");
        ArrayList<OrgNode> list = UserManager.getInstance().getAllOrgList();
        if (list != null)
            orgAdapter.notifyDataChangedByChild(2, list);

    }

    /**
     * Retitles the contacts section and refreshes it with type 0, then reloads its children from
     * the organization list. If the overlay's title is showing, it is reread through the index tag
     * so it shows the new count; a null organization list returns before that step.
     */
    @SuppressLint("CheckResult")
    public void handleUserDeleteEvent(UserDeleteEvent userDeleteEvent) {
        if (orgAdapter == null) {
            Log.w("ContactOrgArchFragment", "adpter is null do not handle user delete event");
            return;
        }
        int contactSize = UserManager.getInstance().getContactCount();
        linkmanSection.setTitle(ResourceUtils.getString(activityContext,R.string.contacts_linkman) + " (" + contactSize + AppConfigManager.getInstance().showContacrsUi() + ")");
        orgAdapter.notifyDataSetChanged(0);

        ArrayList<OrgNode> orgNodes = UserManager.getInstance().getAllOrgList();
        if (orgNodes == null) {
            return;
        }
        orgAdapter.notifyDataChangedByChild(2, orgNodes);

        if (groupCategoryName.getVisibility() == View.VISIBLE) {
            Object obj = groupCategoryName.getTag();
            if (obj instanceof Integer) {
                int groupPos = ((Integer) obj).intValue();
                groupCategoryName.setText(((ContactSection) sections.get(groupPos)).getTitle());
            }
        }
    }
    /**
     * Unlike the delete handler, a null organization list returns here before the contacts title
     * is updated.
     */
    @SuppressLint("CheckResult")
    public void handleAddUserEvent(UserChangedEvent userChangedEvent) {
        if (orgAdapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not handle add user event");
            return;
        }
        if (userChangedEvent.user == null) {
            return;
        }
        int contactSize = UserManager.getInstance().getContactCount();
        ArrayList<OrgNode> orgNodes = UserManager.getInstance().getAllOrgList();
        if (orgNodes == null) {
            return;
        }
        orgAdapter.notifyDataChangedByChild(2, orgNodes);
        linkmanSection.setTitle(ResourceUtils.getString(activityContext,R.string.contacts_linkman) + " ("
                + contactSize + AppConfigManager.getInstance().showContacrsUi() + ")");
        orgAdapter.notifyDataSetChanged(0);
    }
    public void handleComposedGroupAvatarEvent(ComposedGroupAvatarEvent event) {
        if (orgAdapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not handle compose group avatarUrl event");
            return;
        }
        orgAdapter.notifyGroupAvatarChanged(event.getGroup());
    }
    public void handleFriendSyncFinishEvent(FriendSyncFinishEvent event) {
        refreshContacts("friends-list-sync-over");
    }
    /**
     * Signals both group sections, indices 0 and 1, without passing a new list.
     */
    public void handleGroupInfoChanged(GroupInfoChangedEvent event) {
        if (orgAdapter == null) {
            Log.w("ContactOrgArchFragment", "adapter is null do not handle group info changed event");
            return;
        }
        if (event.group == null) {
            return;
        }
        orgAdapter.notifyDataChangedByChild(0, null);
        orgAdapter.notifyDataChangedByChild(1, null);

    }

    /**
     * Reruns the owned and joined split, which ends in a type 1 refresh event.
     */
    public void handleGroupRefreshEvent(GroupRefreshEvent event) {
        loadGroupSection("Refresh groups list");
    }

    /**
     * Starts a smooth scroll to the top and repeats it 100 ms later through scrollToTop.
     */
    public void scrollToHead() {
        contactsList.smoothScrollToPosition(0);
        contactsList.postDelayed(this::scrollToTop,100);
    }
    public void showContactsView(){
        headerView.findViewById(R.id.address_book_tv).setVisibility(AppConfigManager.getInstance().isShowAddress()?View.VISIBLE:View.GONE);
    }
}
