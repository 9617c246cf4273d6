package ak.retrofit;

import ak.im.module.ApplyResult;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app server's account applications of a person, found by phone and identity number.
 */
public interface QueryApplyService {

    @GET("app/queryapply")
    Observable<ApplyResult> getApplyInfoList(@Query("phone") String phone, @Query("id_card") String idNo);
}
