package app.task;

import android.os.AsyncTask;

/**
 * The app's background tasks: untyped parameters and results, which each task casts to its own.
 */
public abstract class BaseAsyncTask extends AsyncTask<Object, Object, Object> {
}
