// Stand-in for the wallet (payment) service, which can't be had: it keeps the wallet password a
// user sets, holds no money, and answers every payment as refused, so nothing is ever paid.
package api;

import android.content.res.Resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.im.ContextBroadcaster;
import io.reactivex.Observable;

public final class WealedgerManager {
    /** The refusal's code. */
    public static final int UNPAID = 402;
    private static final WealedgerAPI API = new WealedgerAPI();
    /** The wallet passwords set, by account. */
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

    private WealedgerManager() {
    }

    public static WealedgerAPI getWealedgerAPI() {
        return API;
    }

    /** The wallet's requests. */
    public static final class WealedgerAPI {
        /** Sets the transaction password: kept when it is given twice alike. */
        public Observable<ApiResponse> setTransPWD(String userName, String password, String confirm) {
            return Observable.fromCallable(() -> {
                ApiResponse r = new ApiResponse();
                if (password == null || password.isEmpty() || !password.equals(confirm)) {
                    r.setReturnCode(1);
                    r.setDescription(text(app.im.R.string.account_passwords_differ, "The two passwords differ"));
                } else {
                    PASSWORDS.put(userName, password);
                    r.setReturnCode(0);
                    r.setDescription("");
                }
                return r;
            });
        }

        /** The fortune summary: refused, without data. */
        public Observable<model.FortuneResult> obtainFortuneData() {
            return Observable.fromCallable(() -> {
                ApiResponse refused = refusal();
                model.FortuneResult r = new model.FortuneResult();
                r.setReturnCode(refused.getReturnCode());
                r.setDescription(refused.getDescription());
                return r;
            });
        }

        /** The themes a red packet can take: refused, without themes. */
        public Observable<app.redpacket.RedPacketThemeList> getPocketTheme() {
            return Observable.fromCallable(() -> refused(new app.redpacket.RedPacketThemeList()));
        }

        /** Checks a red packet of money in num parts before payment: unpaid, nothing to pay from. */
        public Observable<app.redpacket.CheckRedPocket> checkRedPocket(String money, String num) {
            return Observable.fromCallable(() -> unpaid(new app.redpacket.CheckRedPocket()));
        }

        /** Pays a red packet: unpaid, nothing is paid. */
        public Observable<app.redpacket.SendRedPocketResult> sendRedPocket(java.util.Map<String, String> params) {
            return Observable.fromCallable(() -> unpaid(new app.redpacket.SendRedPocketResult()));
        }

        /** The detail of the red packet walletId: refused, without data. */
        public Observable<redpacket.RedPacketDetailResponse> getPocketDetail(String walletId) {
            return Observable.fromCallable(() -> refused(new redpacket.RedPacketDetailResponse()));
        }
    }

    private static <T extends ApiResponse> T refused(T answer) {
        ApiResponse refused = refusal();
        answer.setReturnCode(refused.getReturnCode());
        answer.setDescription(refused.getDescription());
        return answer;
    }

    private static <T extends ApiResponse> T unpaid(T answer) {
        answer.setReturnCode(UNPAID);
        answer.setDescription(text(app.im.R.string.utils_wallet_unpaid, "Not paid: the wallet holds no money."));
        return answer;
    }

    private static ApiResponse refusal() {
        ApiResponse r = new ApiResponse();
        r.setReturnCode(UNPAID);
        r.setDescription(text(app.im.R.string.utils_wallet_unavailable, "The wallet service is not available."));
        return r;
    }

    private static String text(int id, String fallback) {
        Resources res = ContextBroadcaster.getResource();
        return res == null ? fallback : res.getString(id);
    }
}
