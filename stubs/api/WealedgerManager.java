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
    }

    private static ApiResponse refusal() {
        ApiResponse r = new ApiResponse();
        r.setReturnCode(UNPAID);
        Resources res = ContextBroadcaster.getResource();
        r.setDescription(res == null ? "The wallet service is not available." : res.getString(app.im.R.string.utils_wallet_unavailable));
        return r;
    }
}
