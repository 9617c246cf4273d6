/*
 * Handles the reply to a friends' last-seen query. On a zero return code it reads only the first
 * entry of the returned list, stores a UserLastSeenData for that username in UserManager's map,
 * and posts a FriendLastSeenEvent carrying the username. Errors are only logged.
 */
package ak.im.sdk.manager;

import ak.im.module.UserLastSeenData;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

import event.FriendLastSeenEvent;

import com.asim.protobuf.Garderex;

import java.util.List;

import rx.RxObserver;

class FriendLastSeenSubscriber extends RxObserver<Garderex.FriendLastSeenQueryResponse> {
	final MessageListenerManger manager;

	FriendLastSeenSubscriber(MessageListenerManger manager) {
		this.manager = manager;
	}

	@Override
	public void onError(Throwable e) {
		Log.e("MessageListenerManger", "queryFriendsLastSeen error:" + e.getMessage());
	}

	@Override
	public void onNext(Garderex.FriendLastSeenQueryResponse resp) {
		if (resp.getResult().getReturnCode() == 0) {
			//解析数据 存储起来 发送广播
			List<Garderex.UserLastSeenInfo> list = resp.getUserLastSeenInfoList();
			if (!list.isEmpty()) {
				Garderex.UserLastSeenInfo userLastSeenInfo = list.get(0);
				// The put locks the map object itself, so other code that locks the same instance
				// never sees a half-done write; the event is posted after the lock is released.
				synchronized (UserManager.getInstance().getFriendLastSeenDataHashMap()) {
					UserManager.getInstance().getFriendLastSeenDataHashMap().put(userLastSeenInfo.getUsername(), new UserLastSeenData(userLastSeenInfo));
				}
				EventBusUtils.sendEvent(new FriendLastSeenEvent(userLastSeenInfo.getUsername()));
			}
		}
	}
}
