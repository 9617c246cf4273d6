/*
 * Backs a user profile screen. chatByRole uses the user's role result and the friend limit to
 * decide what a chat tap does: add a friend, open a chat, send an automatic friend request, or
 * refuse. getStrangerResult loads a stranger from the server, saves them, refreshes their pinyin
 * in a group, posts a UserUpdateEvent and returns their Role. refreshUserOnline renders the online
 * or last-seen state. When needed it first asks the server, then calls itself with refreshByServer
 * false to render from the refreshed cache.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.GroupUser;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.module.UserLastSeenData;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import event.MainPageEvent;
import event.UserUpdateEvent;
import rx.RxObserver;
import presenters.UserInfoPresenter;
import contract.UserInfoView;

import android.view.View;

import com.asim.protobuf.Garderex;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;

public class UserInfoPresenterImpl  implements UserInfoPresenter {



    /**
     * Read once from viewRef in the constructor; every method goes through this field, not the
     * weak reference.
     */
    UserInfoView view;
    WeakReference viewRef;
    String tag = "UserInfoPresenterImpl";
    public UserInfoPresenterImpl(UserInfoView checkView) {
        viewRef = new WeakReference(checkView);
        view = (UserInfoView) viewRef.get();
    }

    /**
     * Positive button of the friend-limit dialog: closes the dialog, switches to the main activity
     * and posts a MainPageEvent.
     */
    private static void goToMainActivity(IBaseActivity iBaseActivity, View v1) {
        iBaseActivity.dismissAlertDialog();
        GardeRexUtils.switchToMainActivity(iBaseActivity.getActivity());
        EventBusUtils.sendEvent(new MainPageEvent());
    }

    private static void dismissDialog(IBaseActivity iBaseActivity, View v2) {
        iBaseActivity.dismissAlertDialog();
    }

    /**
     * returnId is 0 when the user's name contains the splicer, otherwise RoleManager's result for
     * the role. 0 and 2 open add-friend. 1 chats directly with a friend, or otherwise requests an
     * automatic add, creates the subscription entry and checks pending requests. 3 shows the
     * forbidden toast, and any other value does nothing. Branch 1 dereferences user, so user must
     * be non-null there.
     */
    @Override
    public void chatByRole(Role role,IBaseActivity iBaseActivity) {

        User user = view.getmUser();

        int returnId;
        if(user!=null && StringUtils.isContainsSplicer(user.getName())){
            returnId = 0;
        }else {
            returnId = RoleManager.getInstance().getRoleResult(role);
        }

        // Every result except 3 is first checked against the contact limit. Over the limit, a
        // dialog replaces the action and the method returns; 3 reaches its toast without this
        // check.
        if (returnId != 3 && !AppConfigManager.getInstance().isWithinScopeOfMaxNum(UserManager.getInstance().getContactCount())) {
            iBaseActivity.showAlertDialog(
                    ResourceUtils.getString(iBaseActivity.getActivity(), R.string.friend_num_hint, AppConfigManager.getInstance().getLimitNumForFriend()),
                    ResourceUtils.getString(iBaseActivity.getActivity(), R.string.do_delete),
                    ResourceUtils.getString(iBaseActivity.getActivity(), R.string.cancel),
                    v1 -> {
                        goToMainActivity(iBaseActivity, v1);
                    },
                    v2 -> {
                        dismissDialog(iBaseActivity,v2);
                    }
            );
            return;
        }
        switch (returnId) {
            case 2:
                GardeRexUtils.addFriend(user,view.getActivity());
                break;
            case 0:
                GardeRexUtils.addFriend(user,view.getActivity());
                break;
            case 1:
                String username = user.getName();
                if(UserManager.getInstance().isMyFriend(username)){
                    Log.w(tag,"is my friend chat directly");
                    GardeRexUtils.startChatActivity(view.getActivity(), user.getJID(), null,"single",null);
                }else{
                    UserManager.getInstance().requestAutoAddFriend(user.getPhone(),user.getName(),"username");
                    GardeRexUtils.generateAutoAddFriendSub(username, false,true,view.getIBase());
                    UserManager.getInstance().checkRequestAddFriend();
                }
                break;
            case 3:
                view.getIBase().showToast(R.string.forbidden_chat);
                break;


        }

    }

    @Override
    public Role getStrangerResult(String jid, User user, String pointerJid) {

        // Returns null, saving and posting nothing, when the server yields no user for the name
        // looked up from jid.
        String strangerName = UserManager.getInstance().getUserNameByJid(jid);
        User strangerInfo = UserManager.getInstance().getOneStrangerFormServer(strangerName);

        if (strangerInfo == null) {
            Log.w(tag, "user info doesn't change.");
            return null;
        }

        UserManager.getInstance().saveStrangerIntoDB(strangerInfo);

        if(pointerJid !=null ){
            try{
                String groupName = pointerJid.split("@")[0];
                GroupUser groupUser2 = GroupManager.getInstance().getGroupBySimpleName(groupName).getMemberByJID(jid);
                String pinyin = groupUser2.getDisplayName();
                groupUser2.updatePinYin(pinyin);
            }catch(Exception e){
                e.printStackTrace();
            }

        }


        EventBus.getDefault().post(
                new UserUpdateEvent(false, strangerInfo));
        // The Role is resolved from the freshly fetched user's role id.
        return RoleManager.getInstance().getRoleById(strangerInfo.getUser_role_id());


    }

    /**
     * Returns silently when isOnline, the view or its user is null. onlineState is computed from
     * the current cache before any request, and refreshByServer false renders it at once.
     */
    @Override
    public void refreshUserOnline(boolean refreshByServer, boolean isFriend, Boolean isOnline) {

        if (isOnline == null) {
            return;
        }
        if (view == null) {
            return;
        }
        User vcard = view.getmUser();
        if (vcard == null) {
            return;
        }
        Pair<Integer, String> onlineState = UserManager.getInstance().getUserLastSeenStatus(vcard, isOnline);
        ArrayList<String> accountList = new ArrayList<>();
        accountList.add(vcard.getName());
        if (refreshByServer) {
            if (isFriend) {
                // A friend is queried only when the first component of onlineState is non-zero;
                // zero renders without a request.
                if (0 != onlineState.getFirst()) {
                    // request server for lasSeen value
                    UserManager.getInstance().queryFriendsLastSeen(accountList)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .as(view.bind())
                            .subscribe(new RxObserver<Garderex.FriendLastSeenQueryResponse>(){

                                @Override
                                public void onNext(Garderex.FriendLastSeenQueryResponse value) {
                                    if (value.getResult().getReturnCode() == 0
                                            && !value.getUserLastSeenInfoList().isEmpty()) {
                                        Garderex.UserLastSeenInfo info = value.getUserLastSeenInfoList().get(0);
                                        UserManager.getInstance().getFriendLastSeenDataHashMap().put(info.getUsername(),
                                                new UserLastSeenData(info));
                                        // Re-entering with refreshByServer false recomputes the
                                        // state from the cache just updated and renders it, so at
                                        // most one server round trip happens. A non-zero return
                                        // code or an empty list renders nothing.
                                        refreshUserOnline(false, true, isOnline);
                                    }
                                }



                                @Override
                                public void onError(Throwable e) {
                                    Log.e(tag, "queryFriendsLastSeen error:" + e.getMessage());
                                    // On error, the state computed before the request is shown.
                                    view.refreshUserOnlineByPair(true, onlineState);
                                }
                            });
                } else {
                    view.refreshUserOnlineByPair(true, onlineState);
                }
            } else {
                // Strangers are always queried, with no onlineState check, and their result goes
                // to the stranger cache map.
                UserManager.getInstance().queryStrangersLastSeen(accountList)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .as(view.bind())
                        .subscribe(new RxObserver<Garderex.StrangerLastSeenQueryResponse>(){
                            @Override
                            public void onNext(Garderex.StrangerLastSeenQueryResponse value) {
                                if (value.getResult().getReturnCode() == 0
                                        && !value.getUserLastSeenInfoList().isEmpty()) {
                                    Garderex.UserLastSeenInfo info = value.getUserLastSeenInfoList().get(0);
                                    UserManager.getInstance().getStrangerLastSeenDataHashMap().put(info.getUsername()
                                            , new UserLastSeenData(info));
                                    refreshUserOnline(false, false, isOnline);
                                }
                            }


                            @Override
                            public void onError(Throwable e) {
                                Log.e(tag, "queryStrangersLastSeen error:" + e.getMessage());
                                view.refreshUserOnlineByPair(false, onlineState);
                            }
                        });
            }
        } else {
            view.refreshUserOnlineByPair(isFriend, onlineState);
        }
    }









}
