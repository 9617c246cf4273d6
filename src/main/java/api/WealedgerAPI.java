package api;

import io.reactivex.Observable;
import model.FortuneResult;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The wallet server's HTTP interface: the fortune summary and the transaction password.
 */
public interface WealedgerAPI {
    /** The logged-in user's fortune summary. */
    @GET("app/wallet/fortune")
    Observable<FortuneResult> obtainFortuneData();

    /** Sets the transaction password of the user's wallet. */
    @FormUrlEncoded
    @POST("app/wallet/transpwd")
    Observable<ApiResponse> setTransPWD(@Field("username") String userName, @Field("trans_pwd") String transPwd,
                                        @Field("confirm_trans_pwd") String confirmTransPwd);
}
