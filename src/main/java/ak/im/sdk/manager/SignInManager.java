package ak.im.sdk.manager;

import ak.im.utils.GardeRexUtils;
import ak.smack.GarderexCall;

import com.asim.protobuf.Garderex;

/**
 * Signing in to a group (a daily check-in of its members), and a member's sign-ins.
 */
public class SignInManager {
    private static final SignInManager INSTANCE = new SignInManager();

    public static SignInManager getInstance() {
        return INSTANCE;
    }

    static Garderex.MucSignInResponse call(Garderex.MucSignInRequest request) {
        try {
            return GarderexCall.call("mucsignin", request, Garderex.MucSignInResponse::parseFrom);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return null;
        }
    }

    /** The member's sign-ins in the group; null when the server did not answer. */
    public Garderex.MucSignInResponse getSingleSignDataFromServer(String group, String username) {
        return call(Garderex.MucSignInRequest.newBuilder().setName(GroupManager.getInstance().getSimpleNameByGroupname(group))
                .setUsername(username).build());
    }

    /** Signs this account in to the group today; null when the server did not answer. */
    public Garderex.MucSignInResponse signIn(String group, boolean open) {
        return call(Garderex.MucSignInRequest.newBuilder().setName(GroupManager.getInstance().getSimpleNameByGroupname(group))
                .setUsername(AppConfigManager.getInstance().getUsername()).setSign(true).build());
    }
}
