package api;

import ak.im.module.ApprovalListBean;
import ak.im.module.WorkflowCreateResult;
import ak.im.module.WorkflowData;
import ak.retrofit.ResultResponse;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app server's HTTP interface for approvals (workflows) and the discovery nodes.
 */
public interface AKAPI {

    /** The approval forms, unless they are unchanged since the ones with this digest. */
    @GET("app/workflow/define")
    Observable<WorkflowData> getNewWorkflowData(@Query("md5") String localMd5);

    @FormUrlEncoded
    @POST("app/workflow/create")
    Observable<WorkflowCreateResult> createWorkflowData(@FieldMap Map<String, String> params);

    /** Approves, refuses or passes on an approval. */
    @FormUrlEncoded
    @POST("app/workflow/operate")
    Observable<ApiResponse> opeatorProgress(@FieldMap Map<String, String> params);

    /** Operates on one step of a step-by-step approval. */
    @FormUrlEncoded
    @POST("app/workflow/stepoperate")
    Observable<ApiResponse> operateForStepByStep(@FieldMap Map<String, String> params);

    /** Sends the known discovery nodes and gets the current ones. */
    @POST("discover/nodes")
    Observable<ResultResponse> updateNodes(@Body RequestBody body);

    /** A page of the approvals of a type ("processing", "processed", "created", "cced"), from start. */
    @GET("app/workflow/list")
    Observable<ApprovalListBean> queryWorkflowList(@Query("type") String type, @Query("start") int start,
                                                   @Query("count") int count);
}
