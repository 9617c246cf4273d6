package ak.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.im.ServerRule;
import app.resources.Md5Utils;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Garderex;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AppIqTest {
    @Rule
    public ServerRule server = new ServerRule();

    private XMPPConnectionManager xmpp;

    @Before
    public void logIn() {
        xmpp = XMPPConnectionManager.getInstance();
        assertTrue(xmpp.login("alice", ServerRule.PASSWORD).isSuccess());
    }

    @After
    public void tearDown() {
        xmpp.resetConnection();
    }

    private <T extends IQ> T send(IQ iq, Class<T> type) {
        Stanza answer = xmpp.sendIQDirectly(iq);
        assertNotNull("no answer to " + iq.getChildElementName(), answer);
        return type.cast(answer);
    }

    @Test
    public void complaintsCanBeReadDecryptedAndRecalledWithTheSmsCode() throws Exception {
        String id = server.server.garderex().addComplaint("alice", "bob", "fraud", "he cheated", "+8613800000000", Arrays.asList("a.jpg", "b.jpg"));

        Garderex.ComplainHistoryResponse history = send(new ComplainHistoryIQ("alice:bob", 1), ComplainHistoryIQ.class).getmResponse();
        assertEquals(0, history.getResult().getReturnCode());
        assertEquals(1, history.getTotalCount());
        assertEquals(id, history.getInfo(0).getId());
        assertEquals("a.jpg", history.getInfo(0).getFirstImageFile());

        String key = send(new ComplainKeyIQ("alice:bob"), ComplainKeyIQ.class).getmResponse().getKey();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, 0), "AES"));
        String content = new String(cipher.doFinal(Base64.decode(history.getInfo(0).getContent(), 0)), StandardCharsets.UTF_8);
        assertEquals("he cheated", content);

        server.server.garderex().replyToComplaint(id, "looking into it");
        Garderex.QueryNewComplaintResponse one = send(new QueryNewComplaintIQ(id), QueryNewComplaintIQ.class).getmResponse();
        assertEquals(Garderex.ComplainStatus.handled, one.getStatus());
        assertFalse(one.getInfo(0).getReaded());
        assertEquals("looking into it", one.getNewHandledContent(0).getHandledContent());
        assertEquals(0, send(new ComplaintSetReadIQ(Collections.singletonList(id)), ComplaintSetReadIQ.class).getmResponse().getResult().getReturnCode());
        assertTrue(send(new QueryNewComplaintIQ(id), QueryNewComplaintIQ.class).getmResponse().getInfo(0).getReaded());

        // A handled complaint can no longer be recalled.
        String reqid = send(new CancelComplaintIQ(id), CancelComplaintIQ.class).getmResponse().getReqid();
        String code = server.server.garderex().codeOf(reqid);
        assertEquals(20112, send(new CancelComplaintSubmitIQ(reqid, code), CancelComplaintSubmitIQ.class).getmResponse().getResult().getReturnCode());

        String id2 = server.server.garderex().addComplaint("alice", "bob", "spam", "ads", "", Collections.emptyList());
        reqid = send(new CancelComplaintIQ(Collections.singletonList(id2)), CancelComplaintIQ.class).getmResponse().getReqid();
        assertEquals(1, send(new CancelComplaintSubmitIQ(reqid, "wrong"), CancelComplaintSubmitIQ.class).getmResponse().getResult().getReturnCode());
        code = server.server.garderex().codeOf(reqid);
        assertEquals(0, send(new CancelComplaintSubmitIQ(reqid, code), CancelComplaintSubmitIQ.class).getmResponse().getResult().getReturnCode());
        Garderex.ComplaintDetailsResponse details = send(new ComplaintDetailsIQ(id2), ComplaintDetailsIQ.class).getmResponse();
        assertEquals(Garderex.ComplainStatus.canceled, details.getStatus());
    }

    @Test
    public void wrongPasscodesEndInPunishment() {
        server.server.garderex().setPasscode("alice", Md5Utils.MD5Encode("123456"));
        UserIqFromTo from = UserManager.getIQFromTo();
        CheckPasscodeIQ ok = send(new CheckPasscodeIQ(from, "alice@im.local", Md5Utils.MD5Encode("123456"), Garderex.SecurityOperate.CloseSecurity), CheckPasscodeIQ.class);
        assertEquals(0, ok.getMResponse().getResult().getReturnCode());
        for (int i = 0; i < 4; i++) {
            assertEquals(2, send(new CheckPasscodeIQ(from, null, "bad", Garderex.SecurityOperate.CloseSecurity), CheckPasscodeIQ.class)
                    .getMResponse().getResult().getReturnCode());
        }
        assertEquals("available", send(new UserASKeyStateIQ(from, Garderex.SecurityOperate.CloseSecurity), UserASKeyStateIQ.class).getMResponse().getUserstate());
        assertEquals(3, send(new CheckPasscodeIQ(from, null, "bad", Garderex.SecurityOperate.CloseSecurity), CheckPasscodeIQ.class)
                .getMResponse().getResult().getReturnCode());
        assertEquals("punishment", send(new UserASKeyStateIQ(from, Garderex.SecurityOperate.CloseSecurity), UserASKeyStateIQ.class).getMResponse().getUserstate());
    }

    @Test
    public void theSecurityPhoneIsBoundWithTheCodeAndAWrongCodeIsRefusedWithADescription() {
        SecurityPhoneIQ ask = send(new SecurityPhoneIQ("alice@im.local", "+8613800000001", null, null, true), SecurityPhoneIQ.class);
        assertTrue(ask.isSuccess());
        String reqid = ask.getResult_reqId();
        assertEquals("+8613800000001", ask.getSecurityPhone().getmPhoneNum());

        Stanza refused = xmpp.sendIQDirectly(new SecurityPhoneIQ("alice@im.local", "+8613800000001", "000000x", reqid, false));
        assertFalse(refused instanceof SecurityPhoneIQ);
        String text = ErrorTextParser.parseErrorText(((IQ) refused).getChildElementXML().toString());
        assertEquals("The code is wrong or has expired.", JSON.parseObject(text).getString("description"));

        String code = server.server.garderex().codeOf(reqid);
        SecurityPhoneIQ bound = send(new SecurityPhoneIQ("alice@im.local", "+8613800000001", code, reqid, false), SecurityPhoneIQ.class);
        assertTrue(bound.isSuccess());
        assertTrue(bound.getVersionCode() > 0);
        assertEquals("+8613800000001", server.server.garderex().securityPhoneOf("alice"));
    }

    @Test
    public void anAliasStepsTheGroupAndListVersions() {
        GroupAliasIq first = send(new GroupAliasIq("room1", "Al"), GroupAliasIq.class);
        assertEquals("success", first.result);
        assertEquals("success", first.status);
        GroupAliasIq second = send(new GroupAliasIq("room1", "Alice"), GroupAliasIq.class);
        assertEquals(first.getmGroupVersionCode() + 1, second.getmGroupVersionCode());
        assertEquals(first.getmListVersionCode() + 1, second.getmListVersionCode());
    }

    @Test
    public void pushSettingsAreKeptAndVersioned() {
        PushStatusStanza first = send(new PushStatusStanza("bob@im.local", "close"), PushStatusStanza.class);
        assertTrue(first.isSuccess());
        assertEquals("close", server.server.garderex().pushStatusOf("alice", "bob@im.local"));
        PushStatusStanza second = send(new PushStatusStanza("bob@im.local", "open"), PushStatusStanza.class);
        assertEquals(first.getVersionCode() + 1, second.getVersionCode());

        Stanza pushAnswer = xmpp.sendIQDirectly(new PushStanza("add"));
        assertEquals(IQ.Type.result, ((IQ) pushAnswer).getType());
        assertTrue(server.server.garderex().isPushOn("alice"));
        assertEquals(IQ.Type.result, ((IQ) xmpp.sendIQDirectly(new ClearMsgStanza())).getType());
    }

    @Test
    public void unconfirmedTopMessagesAreOfferedUntilConfirmed() {
        server.server.garderex().addTopMessage("s1", "<message id='1'/>");
        long two = server.server.garderex().addTopMessage("s1", "<message id='2'/>");
        Garderex.TopMessageQueryResponse all = send(new TopMessageQueryIq("s1", two, -10), TopMessageQueryIq.class).getmResponse();
        assertEquals(2, all.getMsgsCount());
        assertEquals(0, send(new TopMessageConfirmIq("s1", Collections.singletonList(1L)), TopMessageConfirmIq.class).getmResponse().getResult().getReturnCode());
        Garderex.TopMessageQueryResponse left = send(new TopMessageQueryIq("s1", two, -10), TopMessageQueryIq.class).getmResponse();
        assertEquals(1, left.getMsgsCount());
        assertEquals("<message id='2'/>", left.getMsgs(0).getContent());
    }

    @Test
    public void cancellationTranslationAndMfaAnswers() {
        QueryCancelUserIQ none = send(new QueryCancelUserIQ(UserManager.getIQFromTo()), QueryCancelUserIQ.class);
        assertFalse(none.getmResponse().getIsApplying());
        assertEquals("", none.getErrorCode());
        server.server.garderex().applyForCancellation("alice", "leaving");
        assertEquals("leaving", send(new QueryCancelUserIQ(null), QueryCancelUserIQ.class).getmResponse().getApplyReason());

        Garderex.TranslateInfoIQResponse translated = send(new TranslateRequestIQ(null, "hello", "t-1", "fr", ""), TranslateRequestIQ.class).getMResponse();
        assertEquals("t-1", translated.getTransInfoRespsonse().getRandomId());
        assertTrue(translated.getResult().getReturnCode() != 0);

        String reqid = server.server.garderex().sendMfaCode("alice");
        Garderex.MFAVerifyCodeResponse verified = send(new MfaVerifyIQ(reqid, server.server.garderex().codeOf(reqid)), MfaVerifyIQ.class).getMResponse();
        assertEquals(0, verified.getResult().getReturnCode());
        assertFalse(verified.getToken().isEmpty());
    }
}
