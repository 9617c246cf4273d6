/*
 * Checks upload tokens from TokenManager. A logged-in user gets a token that the server records as
 * a grant naming the user's JID, a bucket equal to the account name, and the file name. With no
 * connection, the free-token call returns null. The connection is reset after each test.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.im.ServerRule;

import com.asim.protobuf.Garderex;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import imserver.GarderexService;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        XMPPConnectionManager.getInstance().resetConnection();
    }

    @Test
    public void aLoggedInUserGetsAnUploadTokenForItsBucket() {
        assertTrue(XMPPConnectionManager.getInstance().login("alice", ServerRule.PASSWORD).isSuccess());
        AppConfigManager.getInstance().setUsername("alice");
        String token = TokenManager.getSingleton().getUploadToken("photo.jpg", Garderex.ChatType.SingleChat, 1024, false, "", 1);
        assertNotNull(token);
        // The server keeps each token it issues, so grantOf finds the user, bucket and file name
        // the token was issued for.
        GarderexService.UploadGrant grant = server.server.garderex().grantOf(token);
        assertEquals("alice@im.local", grant.user);
        assertEquals("alice", grant.bucket);
        assertEquals("photo.jpg", grant.fileName);
    }

    @Test
    public void withoutAConnectionThereIsNoToken() {
        // Resetting here makes sure the call runs with no connection at all.
        XMPPConnectionManager.getInstance().resetConnection();
        assertNull(TokenManager.getSingleton().getUploadTokenByFree());
    }
}
