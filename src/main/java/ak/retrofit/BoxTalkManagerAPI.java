package ak.retrofit;

import ak.im.module.BoxBean;
import ak.im.module.BoxInfoBean;
import ak.im.module.BoxMemberListBean;
import ak.im.module.ServerInfo;
import api.ApiResponse;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Managing a box (an own server): its master account, its members, and the other boxes that
 * asked to be, or are, friends of it.
 */
public interface BoxTalkManagerAPI {

    /** Whether the account is the master of a box, and that box. */
    @GET("app/boxtalk/checkmaster")
    Observable<BoxInfoBean> checkBoxMaster(@Query("account") String account);

    /** Lists ("list"), adds ("add") or deletes ("delete") members of the box. */
    default Observable<BoxMemberListBean> boxMemberManager(String token, String action, Map<String, ?> params) {
        return memberRequest(token, action, new java.util.HashMap<String, Object>(params));
    }

    /** A member operation that answers only success or failure, such as "cancel". */
    default Observable<BoxBean> boxMemberManagerBase(String token, String action, Map<String, ?> params) {
        return memberRequestBase(token, action, new java.util.HashMap<String, Object>(params));
    }

    /** The member request as sent: the token goes in the form, since a path may not follow a query. */
    @FormUrlEncoded
    @POST("app/boxtalk/member/{action}")
    Observable<BoxMemberListBean> memberRequest(@retrofit2.http.Field("token") String token, @Path("action") String action,
                                                @FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("app/boxtalk/member/{action}")
    Observable<BoxBean> memberRequestBase(@retrofit2.http.Field("token") String token, @Path("action") String action,
                                          @FieldMap Map<String, Object> params);

    /** The other boxes waiting for this box to accept them. */
    @GET("app/boxtalk/otherbox/requests")
    Observable<ServerListResult> requestOtherBoxInfo(@Query("token") String token);

    /** The records of this box's own friend requests to other boxes. */
    @GET("app/boxtalk/otherbox/records")
    Observable<ServerListResult> getRecordInfo();

    /** Clears the request records ("all", or one box's id). */
    @FormUrlEncoded
    @POST("app/boxtalk/otherbox/clearreq")
    Observable<ApiResponse> clearReq(@retrofit2.http.Field("server_id") String which);

    /** Removes friend boxes ("all", or one box's id). */
    @FormUrlEncoded
    @POST("app/boxtalk/otherbox/delete")
    Observable<ApiResponse> deleteOtherBox(@Query("token") String token, @retrofit2.http.Field("server_id") String which);

    /** An answer that lists boxes. */
    class ServerListResult extends ApiResponse {
        public List<ServerInfo> list;
    }
}
