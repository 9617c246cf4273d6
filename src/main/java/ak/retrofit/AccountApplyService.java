package ak.retrofit;

import ak.im.module.RestfulResult;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/**
 * The app server's account application: the form's fields and the photos of the papers.
 */
public interface AccountApplyService {

    /** Sends an application of the kind (such as "applyuser"). */
    @Multipart
    @POST("{type}")
    Observable<RestfulResult> apply(@Path("type") String type, @PartMap Map<String, RequestBody> parts);
}
