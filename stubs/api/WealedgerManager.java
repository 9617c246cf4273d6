// Stand-in for the wallet (payment) service, which can't be had: every request is answered as
// refused, so nothing is ever paid.
package api;

import android.content.res.Resources;

import app.im.ContextBroadcaster;
import io.reactivex.Observable;

public final class WealedgerManager {
    /** The refusal's code. */
    public static final int UNPAID = 402;
    private static final WealedgerAPI API = new WealedgerAPI();

    private WealedgerManager() {
    }

    public static WealedgerAPI getWealedgerAPI() {
        return API;
    }

    /** The wallet's requests. */
    public static final class WealedgerAPI {
        /** Sets the transaction password: refused. */
        public Observable<ApiResponse> setTransPWD(String userName, String password, String confirm) {
            return Observable.fromCallable(WealedgerManager::refusal);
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

        /** Checks a red packet of money in num parts before payment: refused, nothing to pay from. */
        public Observable<app.redpacket.CheckRedPocket> checkRedPocket(String money, String num) {
            return Observable.fromCallable(() -> refused(new app.redpacket.CheckRedPocket()));
        }

        /** Pays a red packet: refused, nothing is paid. */
        public Observable<app.redpacket.SendRedPocketResult> sendRedPocket(java.util.Map<String, String> params) {
            return Observable.fromCallable(() -> refused(new app.redpacket.SendRedPocketResult()));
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

    private static ApiResponse refusal() {
        ApiResponse r = new ApiResponse();
        r.setReturnCode(UNPAID);
        Resources res = ContextBroadcaster.getResource();
        r.setDescription(res == null ? "The wallet service is not available." : res.getString(app.im.R.string.utils_wallet_unavailable));
        return r;
    }
}
