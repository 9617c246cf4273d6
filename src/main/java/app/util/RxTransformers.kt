package app.util

import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Schedulers for Rx chains.
 */
object RxTransformers {

    /** Does the work on the io threads and delivers on the main thread. */
    @JvmStatic
    fun <T> applyObservableAsync(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
