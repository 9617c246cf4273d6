package ak.retrofit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file over HTTP into a local file, in the background.
 */
public class FileDownloader {
    private static final int TIMEOUT_SECONDS = 60;
    private final String url;
    private final OkHttpClient client;
    private volatile Call current;

    public FileDownloader(String url) {
        this.url = url;
        this.client = RetrofitUtil.okHttpClient(false, true, TIMEOUT_SECONDS);
    }

    /** Downloads into the file (its folder is made); the observer gets the file, then completion. */
    public void startDownloadFile(File file, Observer<Object> observer) {
        Observable.fromCallable(() -> download(file))
                .subscribeOn(Schedulers.io())
                .subscribe(observer);
    }

    private Object download(File file) throws IOException {
        Call call = client.newCall(new Request.Builder().url(url).build());
        current = call;
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new java.io.FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return file;
        } finally {
            current = null;
        }
    }

    /** Stops the download in progress, if any, and lets go of it. */
    public void removeCurrentProcessInterceptor() {
        Call call = current;
        current = null;
        if (call != null) call.cancel();
    }

    /**
     * A downloader that reports the bytes received to callback as they arrive, under name; withUser
     * sends the signed-in user's name with the request.
     */
    public FileDownloader(String url, download.DownloadCallback callback, String name, boolean withUser) {
        this.url = url;
        this.client = RetrofitUtil.okHttpClient(withUser, true, TIMEOUT_SECONDS).newBuilder()
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    ResponseBody body = response.body();
                    if (callback == null || body == null) return response;
                    return response.newBuilder().body(new ProgressBody(body, callback, name)).build();
                })
                .build();
    }

    /** A response body that tells the callback how much of it has been read. */
    private static final class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final download.DownloadCallback callback;
        private final String name;
        private okio.BufferedSource source;

        ProgressBody(ResponseBody body, download.DownloadCallback callback, String name) {
            this.body = body;
            this.callback = callback;
            this.name = name;
        }

        @Override
        public okhttp3.MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public okio.BufferedSource source() {
            if (source == null) {
                source = okio.Okio.buffer(new okio.ForwardingSource(body.source()) {
                    private long read;

                    @Override
                    public long read(okio.Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        if (n > 0) {
                            read += n;
                            callback.onRecvProgress(read, Math.max(contentLength(), read), name);
                        }
                        return n;
                    }
                });
            }
            return source;
        }
    }

    /** A downloader that reports the bytes received to callback as they arrive. */
    public FileDownloader(String url, download.DownloadCallback callback) {
        this(url, callback, null, false);
    }
}
