package ak.retrofit;

import ak.im.module.RestfulResult;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Complaints: one about a user or group of the app server, or one to the operator about the
 * server itself; the fields with the images ("FileData" parts).
 */
public interface ComplainAPI {

    @Multipart
    @POST("app/complain")
    Observable<RestfulResult> apply(@Part List<MultipartBody.Part> images, @PartMap Map<String, RequestBody> fields);

    @Multipart
    @POST("app/complainserver")
    Observable<RestfulResult> applyOther(@Part List<MultipartBody.Part> images, @PartMap Map<String, RequestBody> fields);
}
