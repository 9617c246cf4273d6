package ak.retrofit;

import ak.im.sdk.manager.AppConfigManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Pieces of the app's HTTP calls: the Gson converter, request bodies of texts and images (with
 * upload progress), and Retrofit clients of a server.
 */
public final class RetrofitUtil {
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType IMAGE = MediaType.parse("image/*");
    /** Progress is reported after every this many bytes. */
    private static final int CHUNK = 8192;

    private RetrofitUtil() {
    }

    /** Gson for the app server's answers: lenient, and with field names as the server spells them. */
    public static Converter.Factory getAKGsonConvertFactory() {
        Gson gson = new GsonBuilder().setLenient()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .registerTypeAdapter(ak.im.module.WorkflowData.class, new ak.im.module.WorkflowDeserializer())
                .create();
        return GsonConverterFactory.create(gson);
    }

    /** A text form field. */
    public static RequestBody generatePostParamsRequestBody(String value) {
        return RequestBody.create(TEXT, value == null ? "" : value);
    }

    /** An image file part; the callback, when given, hears how much has been sent. */
    public static RequestBody generateImageFileRequestBody(File file, ProgressCallback callback) {
        if (callback == null) return RequestBody.create(IMAGE, file);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return IMAGE;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                long sent = 0;
                try (Source source = Okio.source(file)) {
                    long read;
                    while ((read = source.read(sink.buffer(), CHUNK)) != -1) {
                        sent += read;
                        sink.flush();
                        callback.onLoading(total, sent);
                    }
                }
            }
        };
    }

    /**
     * A client of the server: with withUser, requests carry the logged-in account's name; without
     * verifyCertificate, any certificate of the server is accepted (servers with their own CA).
     */
    public static OkHttpClient okHttpClient(boolean withUser, boolean verifyCertificate, int timeoutSeconds) {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
        if (withUser) {
            b.addInterceptor(chain -> {
                Request request = chain.request();
                String user = AppConfigManager.getInstance().getUsername();
                if (user == null || user.isEmpty()) return chain.proceed(request);
                return chain.proceed(request.newBuilder().header("username", user).build());
            });
        }
        if (!verifyCertificate) {
            try {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                b.sslSocketFactory(ssl.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return b.build();
    }

    /** Retrofit of the server at the base URL, with Gson and Rx. */
    public static Retrofit retrofit(String baseUrl, boolean withUser, boolean verifyCertificate, int timeoutSeconds) {
        String url = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient(withUser, verifyCertificate, timeoutSeconds))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(getAKGsonConvertFactory())
                .build();
    }
}
