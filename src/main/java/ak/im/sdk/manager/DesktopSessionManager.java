/*
 * Asks the server for the account's sessions on its other devices and ends one of them; both calls
 * go through GarderexCall, and any exception is logged rather than thrown.
 * queryOnlineDesktopSessions copies each reply item into an OnlineSession. deleteDesktopSessions
 * sends a kick request for one session id. The class keeps no state.
 */
package ak.im.sdk.manager;

import ak.im.module.OnlineSession;
import ak.im.module.OnlineSessionInfo;
import ak.im.utils.GardeRexUtils;
import ak.smack.GarderexCall;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's other sessions (its desktop and other devices that are logged in), and ending
 * them.
 */
public class DesktopSessionManager {
    private static final DesktopSessionManager INSTANCE = new DesktopSessionManager();

    public static DesktopSessionManager getInstance() {
        return INSTANCE;
    }

    /** The account's sessions on its other devices; null when the server did not answer. */
    public OnlineSessionInfo queryOnlineDesktopSessions() {
        try {
            // The reply is parsed with OnlineSessionListResponse.parseFrom; the default request
            // carries no filter.
            Garderex.OnlineSessionListResponse r = GarderexCall.call("onlinesessions",
                    Garderex.OnlineSessionQueryRequest.getDefaultInstance(), Garderex.OnlineSessionListResponse::parseFrom);
            // A nonzero return code gives null, the same as a failed call, so callers can't tell a
            // refusal from an error.
            if (r.getResult().getReturnCode() != 0) return null;
            List<OnlineSession> list = new ArrayList<>();
            for (Garderex.OnlineSessionItem item : r.getSessionList()) {
                OnlineSession s = new OnlineSession();
                s.setSessionid(item.getSessionId());
                s.setResource(item.getResource());
                s.setDevicename(item.getResource());
                // The server's numeric login time is kept as its decimal string.
                s.setLastlogintime(Long.toString(item.getLoginTime()));
                s.setIp(item.getIp());
                s.setAppversion(item.getAppVersion());
                list.add(s);
            }
            OnlineSessionInfo info = new OnlineSessionInfo();
            info.setmOnlineSessions(list);
            // The total is only the number of items in this reply.
            info.setmTotalCount(list.size());
            return info;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /** Ends the session; "success" or why not. */
    public String deleteDesktopSessions(String sessionId) {
        try {
            Garderex.SdkOpResponse r = GarderexCall.call("onlinesessionkick",
                    Garderex.OnlineSessionKickRequest.newBuilder().setSessionId(sessionId).build(), Garderex.SdkOpResponse::parseFrom);
            // Callers compare against the literal "success"; any other text is the server's
            // reason.
            return r.getResult().getReturnCode() == 0 ? "success" : r.getResult().getDescription();
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            // Any exception gives "failed".
            return "failed";
        }
    }
}
