package ak.push.meizu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ak.im.service.AKCoreService;

import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone maker's push that arrives while the core service is down starts it, which logs in again. */
@RunWith(RobolectricTestRunner.class)
public class MyPushMsgReceiverTest {
    @Test
    public void anArrivedPushStartsTheCoreService() {
        new MyPushMsgReceiver().onNotificationArrived(RuntimeEnvironment.getApplication(), new MzPushMessage());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AKCoreService.class.getName(), started.getComponent().getClassName());
    }
}
