/*
 * Receives a group last-seen query result, caches each member's last-seen data, then opens the
 * full member list; an error skips the caching but still opens the list.
 */
package ak.im.ui.activity;

import ak.im.module.UserLastSeenData;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

class LastSeenQueryObserver extends RxObserver<Garderex.MucroomLastSeenQueryResponse> {

    final GroupInfoActivity activity;

    LastSeenQueryObserver(GroupInfoActivity activity){
        this.activity = activity;
    }

    @Override
    public void onError(Throwable e){
        Log.i("GroupInfoActivity","queryGroupLastSeen e:"+e.getMessage());
        activity.openWholeMemberList();
    }

    @Override
    public void onNext(Garderex.MucroomLastSeenQueryResponse mucroomLastSeenQueryResponse){
        // Only a non-null response with return code 0 updates the cache; null entries are skipped,
        // and an existing entry for the same username is replaced.
        if(mucroomLastSeenQueryResponse!=null&& mucroomLastSeenQueryResponse.getResult().getReturnCode()==0){
            if(!mucroomLastSeenQueryResponse.getUserLastSeenInfoList().isEmpty()){
                for(Garderex.UserLastSeenInfo user:mucroomLastSeenQueryResponse.getUserLastSeenInfoList()){
                    if(user==null){
                        continue;
                    }
                    UserManager.getInstance().getStrangerLastSeenDataHashMap().put(user.getUsername(), new UserLastSeenData(user));
                }
            }
        }
        // Reached on every outcome of onNext, so the list opens whether or not any data was
        // cached.
        activity.openWholeMemberList();
    }
}
