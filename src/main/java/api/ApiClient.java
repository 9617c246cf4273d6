package api;

import ak.retrofit.RetrofitUtil;

/**
 * The HTTP client of an app server: Retrofit with Gson and Rx over OkHttp, for one base URL.
 */
public class ApiClient {
    /** Time allowed to connect, read and write, in seconds, unless the call says otherwise. */
    static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private final String baseUrl;
    private final boolean withUser;
    private final boolean verifyCertificate;

    /**
     * @param withUser          whether the requests carry the logged-in account's name
     * @param verifyCertificate whether the server's TLS certificate must be trusted by the system
     */
    public ApiClient(String baseUrl, boolean withUser, boolean verifyCertificate) {
        this.baseUrl = baseUrl;
        this.withUser = withUser;
        this.verifyCertificate = verifyCertificate;
    }

    public AKAPI getAKAPI() {
        return getAKAPI(DEFAULT_TIMEOUT_SECONDS);
    }

    public AKAPI getAKAPI(int timeoutSeconds) {
        return RetrofitUtil.retrofit(baseUrl, withUser, verifyCertificate, timeoutSeconds).create(AKAPI.class);
    }
}
