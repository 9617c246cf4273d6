/*
 * Observes a server-update call. On success it posts a ScreenshotSettingsEvent and logs; on
 * failure it logs the message and prints the stack trace. The returned Server value is not read.
 */
package ak.im.sdk.manager;

import ak.im.module.Server;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;

import event.ScreenshotSettingsEvent;

import rx.RxObserver;

class UpdateServerSubscriber extends RxObserver<Server> {
	final MessageListenerManger manager;

	UpdateServerSubscriber(MessageListenerManger manager) {
		this.manager = manager;
	}

	@Override
	public void onError(Throwable e) {
		Log.d("MessageListenerManger", "update server failed ,reason is " + e.getMessage());
		e.printStackTrace();
	}

	@Override
	public void onNext(Server server) {
		EventBusUtils.sendEvent(new ScreenshotSettingsEvent());
		Log.d("MessageListenerManger", "update server success");
	}
}
