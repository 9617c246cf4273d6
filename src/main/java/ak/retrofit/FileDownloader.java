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

    /** Downloads into the file (its folder is made); the observer gets the file, then completion, on the main thread. */
    public void startDownloadFile(File file, Observer<Object> observer) {
        Observable.fromCallable(() -> download(file))
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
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
                long done = 0;
                long total = body.contentLength();
                String shown = name != null ? name : file.getName();
                if (callback != null) callback.receiveFileName(shown);
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Callers answer whether the download is complete, not whether to go on.
                    if (callback != null) callback.onRecvProgress(done, total, shown);
                }
            }
            if (callback != null) callback.onRecvResult(true, name != null ? name : file.getName(), "");
            return file;
        } catch (IOException e) {
            if (callback != null) callback.onRecvResult(false, name != null ? name : file.getName(), e.getMessage());
            throw e;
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

    /** Told the file's name, the progress and the result; may be null. */
    private download.DownloadCallback callback;

    public FileDownloader(String url, download.DownloadCallback callback) {
        this(url);
        this.callback = callback;
    }

    /** The name the callback is told instead of the local file's; null for the file's own. */
    private String name;

    /** As above, under the name; withUser sends the signed-in user's name with the request. */
    public FileDownloader(String url, download.DownloadCallback callback, String name, boolean withUser) {
        this.url = url;
        this.client = RetrofitUtil.okHttpClient(withUser, true, TIMEOUT_SECONDS);
        this.callback = callback;
        this.name = name;
    }
}
