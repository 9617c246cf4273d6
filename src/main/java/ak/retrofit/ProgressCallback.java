package ak.retrofit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hears an upload: how much of it has been sent, then its answer or its failure.
 */
public abstract class ProgressCallback implements Callback<String> {

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        onSuccess(call, response);
    }

    public abstract void onSuccess(Call<String> call, Response<String> response);

    @Override
    public abstract void onFailure(Call<String> call, Throwable throwable);

    /** Of total bytes, progress have been sent. */
    public abstract void onLoading(long total, long progress);
}
